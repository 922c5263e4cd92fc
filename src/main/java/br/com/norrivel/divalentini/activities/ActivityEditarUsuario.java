package br.com.norrivel.divalentini.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;
import java.util.Date;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.dao.UsuarioDAO;
import br.com.norrivel.divalentini.helper.DateUtils;
import br.com.norrivel.divalentini.helper.Keys;
import br.com.norrivel.divalentini.helper.StringUtils;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.Usuario;

/**
 * Edits one user with the profile form (fragment_perfil). Started from a user card of
 * ActivityGerenciarUsuarios (extra idUsuarioEdicao) and from the avatar of ActivityMain (also
 * proprioUsuario=true). The user is loaded with UsuarioDAO.getUsuario and saved with
 * UsuarioDAO.updateUsuario; a save returns RESULT_OK, with recarregarMain=true when the user
 * edited is the one logged in, so the home screen reloads. A manager editing someone else may
 * also switch the user between active and inactive.
 */
public class ActivityEditarUsuario extends AppCompatActivity {

    private int idUsuarioEdicao;
    private boolean proprioUsuario;
    private Usuario usuario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_perfil);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        idUsuarioEdicao = getIntent().getIntExtra("idUsuarioEdicao", -1);
        proprioUsuario = getIntent().getBooleanExtra("proprioUsuario", false) || idUsuarioEdicao == idLogado();

        // Photos, logos and the representative's details are edited on the profile tab.
        for (int id : new int[]{R.id.btnTrocarFotoPerfil, R.id.btnTrocarLogoGrupoPerfil, R.id.textViewCaracteristicas,
                R.id.textInputNumeroCalca, R.id.textInputEstiloCalcado, R.id.textInputCorFavorita,
                R.id.textInputLayoutInstagram, R.id.textInputFacebook, R.id.textInputSobreMim}) {
            findViewById(id).setVisibility(View.GONE);
        }
        findViewById(R.id.radioButtonAtivoPerfil).setEnabled(!proprioUsuario);
        findViewById(R.id.radioButtonInativoPerfil).setEnabled(!proprioUsuario);

        new CarregaUsuarioAsync().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.btn_salvar, Menu.NONE, R.string.salvar).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.btn_salvar && usuario != null) {
            salva();
        }
        return super.onOptionsItemSelected(item);
    }

    private String texto(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private void erro(int idLayout, Integer mensagem) {
        ((TextInputLayout) findViewById(idLayout)).setError(mensagem == null ? null : getString(mensagem));
    }

    /** Checks the form as the profile tab does and, when it is right, saves it. */
    private void salva() {
        String telefone = StringUtils.INSTANCE.removeNaoNumericos(texto(R.id.editTextTelefonePerfil));
        String cpf = StringUtils.INSTANCE.removeNaoNumericos(texto(R.id.editTextCPFPerfil));
        String email = texto(R.id.editTextEmailPerfil);
        String nascimento = texto(R.id.editTextDataNascimentoPerfil);
        Date data = TextUtils.isEmpty(nascimento) ? null : DateUtils.Companion.validaDataDdMmAaaa(nascimento);

        boolean ok = true;
        erro(R.id.textInputLayoutNicknamePerfil, TextUtils.isEmpty(texto(R.id.editTextUsuarioPerfil)) ? R.string.campo_obrigatorio : null);
        erro(R.id.textInputNomePerfil, TextUtils.isEmpty(texto(R.id.editTextNomePerfil)) ? R.string.campo_obrigatorio : null);
        erro(R.id.textInputTelefonePerfil, telefone.length() < 10 ? R.string.telefone_invalido : null);
        erro(R.id.textInputEmailPerfil, !TextUtils.isEmpty(email) && !StringUtils.INSTANCE.validaEmail(email) ? R.string.houveram_erros_email_invalido : null);
        erro(R.id.textInputCPFPerfil, !TextUtils.isEmpty(cpf) && !StringUtils.INSTANCE.validaCPF(cpf) ? R.string.cpf_invalido : null);
        erro(R.id.textInputDataNascimentoPerfil, !TextUtils.isEmpty(nascimento) && (data == null || new Date().before(data)) ? R.string.data_invalida_dd_mm_aaaa : null);
        for (int id : new int[]{R.id.textInputLayoutNicknamePerfil, R.id.textInputNomePerfil, R.id.textInputTelefonePerfil,
                R.id.textInputEmailPerfil, R.id.textInputCPFPerfil, R.id.textInputDataNascimentoPerfil}) {
            ok &= ((TextInputLayout) findViewById(id)).getError() == null;
        }
        if (!ok) {
            return;
        }

        usuario.setLogin(texto(R.id.editTextUsuarioPerfil));
        usuario.setNome(texto(R.id.editTextNomePerfil));
        usuario.setTelefone(telefone);
        usuario.setEmail(email);
        usuario.setCpf(cpf);
        usuario.setStatus(((RadioButton) findViewById(R.id.radioButtonAtivoPerfil)).isChecked() ? 'A' : 'I');
        if (data != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(data);
            usuario.setDataNascimento(c);
        }
        new SalvaUsuarioAsync().execute();
    }

    private void alert(String mensagem) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.atencao)
                .setMessage(mensagem)
                .setPositiveButton(R.string.entendido, null)
                .show();
    }

    private int idLogado() {
        SharedPreferences sp = getSharedPreferences("properties_keys", Context.MODE_PRIVATE);
        return sp.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1);
    }

    private class CarregaUsuarioAsync extends AsyncTask<Void, Void, TranslateMessage> {

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progressBarEditarUsuarioPerfil).setVisibility(View.VISIBLE);
        }

        @Override
        protected TranslateMessage doInBackground(Void... voids) {
            return UsuarioDAO.getUsuario(getApplicationContext(), idLogado(), idUsuarioEdicao);
        }

        @Override
        protected void onPostExecute(TranslateMessage tm) {
            ((ProgressBar) findViewById(R.id.progressBarEditarUsuarioPerfil)).setVisibility(View.GONE);
            if (tm.getCodigo() > 0) {
                TextView info = findViewById(R.id.textViewInfoErrorPerfil);
                info.setText(tm.getMensagem());
                info.setVisibility(View.VISIBLE);
                return;
            }
            usuario = (Usuario) tm.getObj();
            ((EditText) findViewById(R.id.editTextUsuarioPerfil)).setText(usuario.getLogin());
            ((EditText) findViewById(R.id.editTextNomePerfil)).setText(usuario.getNome());
            ((EditText) findViewById(R.id.editTextEmailPerfil)).setText(usuario.getEmail());
            ((EditText) findViewById(R.id.editTextTelefonePerfil)).setText(StringUtils.INSTANCE.formataTelefone(usuario.getTelefone()));
            if (!TextUtils.isEmpty(usuario.getCpf())) {
                ((EditText) findViewById(R.id.editTextCPFPerfil)).setText(StringUtils.INSTANCE.formatCPF(usuario.getCpf()));
            }
            if (usuario.getDataNascimento() != null) {
                ((EditText) findViewById(R.id.editTextDataNascimentoPerfil)).setText(DateUtils.Companion.formataData(usuario.getDataNascimento(), "dd/MM/yyyy"));
            }
            ((EditText) findViewById(R.id.editTextDataCadastroPerfil)).setText(usuario.getDataCadastro());
            ((RadioButton) findViewById(usuario.getStatus() == 'A' ? R.id.radioButtonAtivoPerfil : R.id.radioButtonInativoPerfil)).setChecked(true);
            findViewById(R.id.relativeLayoutPefil).setVisibility(View.VISIBLE);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(usuario.getNome());
            }
        }
    }

    private class SalvaUsuarioAsync extends AsyncTask<Void, Void, TranslateMessage> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ActivityEditarUsuario.this);
            progressDialog.setTitle(R.string.aguarde);
            progressDialog.setMessage(getString(R.string.salvando_alteracoes));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected TranslateMessage doInBackground(Void... voids) {
            return UsuarioDAO.updateUsuario(getApplicationContext(), idLogado(), usuario);
        }

        @Override
        protected void onPostExecute(TranslateMessage tm) {
            progressDialog.dismiss();
            if (tm.getCodigo() > 0) {
                alert(tm.getMensagem());
            } else {
                setResult(RESULT_OK, new Intent().putExtra("recarregarMain", proprioUsuario));
                finish();
            }
        }
    }
}
