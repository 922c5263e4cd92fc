/*
 * Collects a sales representative's registration data on one screen. If started with the edicao
 * extra set to true, the same screen shows existing data for update instead. Three text watchers
 * reformat the phone, CPF/CNPJ and birth-date fields on each change by laying digits into a mask,
 * and they ignore the echo of their own setText. The button dispatches on the edicao flag to
 * inciaRegistro or inciaEdicao. Each marks invalid fields on their TextInputLayout and, only when
 * every check passes, starts an AsyncTask that calls UsuarioDAO off the UI thread. That task's
 * TranslateMessage decides between showing an alert and finishing with RESULT_OK.
 */
package br.com.norrivel.divalentini.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.dao.UsuarioDAO;
import br.com.norrivel.divalentini.helper.DateUtils;
import br.com.norrivel.divalentini.helper.StringUtils;
import br.com.norrivel.divalentini.helper.TranslateMessage;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Date;

public class ActivityRegistroRepresentante extends AppCompatActivity{
    private TextInputLayout textInputLayoutNome, textInputLayoutDataNascimento, textInputLayoutCPFCNPJ, textInputLayoutTelefone,
            textInputLayoutEmail, textInputLayoutSenha, textInputLayoutRepitaSenha;
    private TextInputEditText editTextNome, editTextDataNascimento, editTextCPFCNPJ, editTextTelefone,
            editTextEmail, editTextSenha, editTextRepitaSenha;
    private Button btnRegistrar;
    /**
     * Selects the edit path when the button is clicked; only onCreate sets it, from the edicao
     * intent extra, so it stays false for a new registration.
     */
    private boolean edicao = false;
    /**
     * Record keys that configuraEdicao reads from the id_usuario and id_pessoa extras; they stay 0
     * when an extra is absent and are sent as strings to EdicaoRepresentanteAsync.
     */
    private int idUsuario, idPessoa;
    private String perfil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro_representante);
        // Shows the up arrow; its click reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        textInputLayoutNome = (TextInputLayout) findViewById(R.id.textInputLayoutNome);
        textInputLayoutDataNascimento = (TextInputLayout) findViewById(R.id.textInputLayoutDataNascimento);
        textInputLayoutCPFCNPJ = (TextInputLayout) findViewById(R.id.textInputLayoutCPFCNPJ);
        textInputLayoutTelefone = (TextInputLayout) findViewById(R.id.textInputLayoutTelefone);
        textInputLayoutEmail = (TextInputLayout) findViewById(R.id.textInputLayoutEmail);
        textInputLayoutSenha = (TextInputLayout) findViewById(R.id.textInputLayoutSenha);
        textInputLayoutRepitaSenha = (TextInputLayout) findViewById(R.id.textInputLayoutRepitaSenha);

        editTextNome = (TextInputEditText) findViewById(R.id.editTextNome);
        editTextDataNascimento = (TextInputEditText) findViewById(R.id.editTextDataNascimento);
        editTextCPFCNPJ = (TextInputEditText) findViewById(R.id.editTextCNPJ);
        editTextTelefone = (TextInputEditText) findViewById(R.id.editTextTelefone);
        editTextEmail = (TextInputEditText) findViewById(R.id.editTextEmail);
        editTextSenha = (TextInputEditText) findViewById(R.id.editTextSenha);
        editTextRepitaSenha = (TextInputEditText) findViewById(R.id.editTextRepitaSenha);

        btnRegistrar = (Button) findViewById(R.id.btnRegistrar);

        // Reformats the phone text on every change: the text is passed through removeNaoNumericos,
        // a mask is chosen by length and the characters are laid into it. old holds the string
        // from the previous pass, so the loop can tell typing (str longer than old) from deleting.
        editTextTelefone.addTextChangedListener(new TextWatcher() {
            private final String maskTELEFONE = "(##) ####-####";
            private final String maskCELULAR = "(##) #####-####";
            private String old = "";
            private boolean isUpdating = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = StringUtils.INSTANCE.removeNaoNumericos(s.toString());
                String maskAtual = "";
                if(str == null) str = "";
                // Up to 10 characters use the landline mask and 11 or more the mobile one; the
                // switch picks the same masks for exactly 10 and 11. With 12 or more, the mask
                // runs out before str does and the extra characters are dropped.
                String defaultMask = getDefaultMask(str);
                if (defaultMask != null) maskAtual = defaultMask;
                switch(str.length()) {
                    case (10):
                        maskAtual = maskTELEFONE;
                        break;
                    case (11):
                        maskAtual = maskCELULAR;
                        break;
                }
                String mascara = "";
                // Skip the change triggered by our own setText call
                if(isUpdating){
                    old = str;
                    isUpdating = false;
                    return;
                }
                // Separators are copied from the mask and each # takes the next character of str.
                // While typing, a separator right after the last digit is added at once: old "1",
                // str "12" gives "(12) ". While deleting, the str.length() != i test drops that
                // trailing separator: old "12", str "12" gives "(12", so backspace can move past
                // it.
                int i = 0;
                for(char m : maskAtual.toCharArray()){
                    if(m != '#' && str.length() > old.length() || m != '#' && str.length() <= old.length() && str.length() != i){
                        mascara += m;
                    }else{
                        // charAt throws once i reaches str.length(), and the catch turns that into
                        // the end of the output, so the result stops at the last character of str.
                        try{
                            mascara += str.charAt(i);
                            i++;
                        }catch(Exception e){break;}
                    }
                }
                // The flag must be set before setText, because setText calls onTextChanged again
                // before returning; that nested call stores the new string in old and clears the
                // flag. Putting the cursor at the end keeps new input appending after the mask.
                isUpdating=true;
                editTextTelefone.setText(mascara);
                editTextTelefone.setSelection(mascara.length());
            }
            // Fallback mask for lengths the switch does not name: more than 10 characters gives
            // the mobile layout, anything else (empty included) the landline one.
            private String getDefaultMask(String str) {
                return str.length() > 10 ? maskCELULAR : maskTELEFONE;
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });


        // Uses the same masking scheme as the phone watcher, switching from the CPF layout to the
        // CNPJ layout once str passes 11 characters. Example: str "12345678901" gives
        // "123.456.789-01". Adding one more so str is "123456789012" gives "12.345.678/9012-", the
        // trailing hyphen added because the text grew.
        editTextCPFCNPJ.addTextChangedListener(new TextWatcher() {
            private final String maskCNPJ = "##.###.###/####-##";
            private final String maskCPF = "###.###.###-##";
            private String old = "";
            private boolean isUpdating = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = StringUtils.INSTANCE.removeNaoNumericos(s.toString());
                String maskAtual = "";
                if(str == null) str = "";
                String defaultMask = getDefaultMask(str);
                if (defaultMask != null) maskAtual = defaultMask;
                switch(str.length()) {
                    case (11):
                        maskAtual = maskCPF;
                        break;
                    case (14):
                        maskAtual = maskCNPJ;
                        break;
                }
                String mascara = "";
                // The echo of the setText below only refreshes old and returns before any masking.
                if(isUpdating){
                    old = str;
                    isUpdating = false;
                    return;
                }
                int i = 0;
                // More than 14 characters overflow the CNPJ mask, and the characters beyond it are
                // discarded.
                for(char m : maskAtual.toCharArray()){
                    if(m != '#' && str.length() > old.length() || m != '#' && str.length() <= old.length() && str.length() != i){
                        mascara += m;
                    }else{
                        try{
                            mascara += str.charAt(i);
                            i++;
                        }catch(Exception e){break;}
                    }
                }
                isUpdating=true;
                editTextCPFCNPJ.setText(mascara);
                editTextCPFCNPJ.setSelection(mascara.length());
            }
            // Strings longer than 11 take the CNPJ mask; 11 or fewer, including empty, take the
            // CPF mask.
            private String getDefaultMask(String str) {
                return str.length() > 11 ? maskCNPJ : maskCPF;
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // One button serves both modes; edicao is already fixed by the end of onCreate, before any
        // click can arrive.
        btnRegistrar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(edicao) {
                    inciaEdicao();
                }
                else {
                    inciaRegistro();
                }
            }
        });

        // Lays the birth-date characters into the dd/mm/yyyy mask, with the same grow/shrink rule
        // for separators as the other watchers, written with continue instead of an else branch.
        // Example: str "25121990" gives "25/12/1990", and str "2512" after old "251" gives
        // "25/12/".
        editTextDataNascimento.addTextChangedListener(new TextWatcher() {
            final String maskDDMMAAAA = "##/##/####";
            String old = "";
            boolean isUpdating = false;

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                String str = StringUtils.INSTANCE.removeNaoNumericos(arg0.toString());
                if(isUpdating) {
                    old = str;
                    isUpdating = false;
                    return;
                }

                int i = 0;
                String mascara = "";
                for(char m : maskDDMMAAAA.toCharArray()) {
                    if(m != '#' && str.length() > old.length() || m != '#' && str.length() <= old.length() && str.length() != i){
                        mascara += m;
                        continue;
                    }
                    try {
                        mascara += str.toCharArray()[i];
                    } catch(Exception e){
                        break;
                    }
                    // i advances only after a character is copied, so separators never consume
                    // input.
                    i++;
                }
                isUpdating = true;
                editTextDataNascimento.setText(mascara);
                editTextDataNascimento.setSelection(mascara.length());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });


        // Edit mode requires the edicao extra to be present and true. The title and button text
        // change before configuraEdicao fills and locks the fields.
        if(getIntent().hasExtra("edicao") && getIntent().getBooleanExtra("edicao",false)) {
            edicao = getIntent().getBooleanExtra("edicao", false);
            getSupportActionBar().setTitle(R.string.dados_cadastrais);
            btnRegistrar.setText(R.string.atualizar_dados);
            configuraEdicao();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without calling setResult; super still runs afterwards.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the registration insert off the UI thread. Its six String parameters are positional, in
     * this order: name, CPF/CNPJ, phone, email, password, birth-date text.
     */
    private class RegistraRepresentanteAsync extends AsyncTask<String, Void, String> {

        private ProgressDialog progressDialog;
        private TranslateMessage tm;

        @Override
        protected String doInBackground(String... params) {
            String nome = params[0];
            String cpf_cnpj = params[1];
            String telefone = params[2];
            String email = params[3];
            String password = params[4];
            String data_nasc = params[5];
            // The outcome is kept in tm for onPostExecute, which runs on the UI thread after this
            // returns; the String result is always null.
            tm = UsuarioDAO.insertRepresentante(getApplicationContext(),nome,cpf_cnpj,telefone,email,password,data_nasc);
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ActivityRegistroRepresentante.this);
            progressDialog.setTitle(R.string.aguarde);
            progressDialog.setMessage(getString(R.string.registrando_usuario));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            // A positive codigo is treated as failure: the user-facing mensagem is shown and the
            // developer message, when non-empty, is logged. Zero or negative counts as success,
            // and the screen closes with RESULT_OK for the caller.
            if(tm.getCodigo() > 0) {
                alert(tm.getMensagem());
                if (!TextUtils.isEmpty(tm.getMensagemDesenvolvedor())) {
                    Log.e("[ERRO]",tm.getMensagemDesenvolvedor());
                }
            }
            else {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Update counterpart of the registration task, with eight positional parameters in a different
     * order: name, password, phone, email, CPF/CNPJ, birth-date text, then idUsuario and idPessoa
     * as decimal strings.
     */
    private class EdicaoRepresentanteAsync extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;
        private TranslateMessage tm;

        @Override
        protected String doInBackground(String... values) {
            // input parameters
            String nome = values[0];
            String pass = values[1];
            String telefone = values[2];
            String email = values[3];
            String cpf_cnpj = values[4];
            String data_nascimento = values[5];
            // The ids are parsed back from the Integer.toString values built in inciaEdicao; any
            // other text here would make parseInt throw.
            int idUsuario = Integer.parseInt(values[6]);
            int idPessoa = Integer.parseInt(values[7]);
            // Values this screen does not collect are passed as empty strings, together with two
            // fixed boolean flags whose meaning lies in preencheDados.
            tm = UsuarioDAO.preencheDados(getApplicationContext(),nome,"",cpf_cnpj,telefone,email,pass,"",data_nascimento,"",idUsuario,idPessoa,false,true);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ActivityRegistroRepresentante.this);
            progressDialog.setTitle(R.string.aguarde);
            progressDialog.setMessage(getString(R.string.registrando_usuario));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            // Same outcome rule as registration: a positive codigo shows the alert and keeps the
            // screen open so the data can be corrected.
            if(tm.getCodigo() > 0) {
                alert(tm.getMensagem());
                if (!TextUtils.isEmpty(tm.getMensagemDesenvolvedor()))
                    Log.e("[ERRO]",tm.getMensagemDesenvolvedor());
            }
            else {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Checks every registration field in turn without returning early, so all errors show at once.
     * Each passing field has its error cleared, which removes messages left from an earlier
     * attempt. The insert starts only if ok survives every check.
     */
    private void inciaRegistro() {
        boolean ok = true;

        if(TextUtils.isEmpty(editTextNome.getText().toString())) {
            textInputLayoutNome.setError(getString(R.string.houveram_erros_nome_nulo));
            ok = false;
        }
        else {
            textInputLayoutNome.setError(null);
        }

        // Here the birth date is only checked for emptiness; parsing and the future-date test
        // happen only in inciaEdicao.
        if(TextUtils.isEmpty(editTextDataNascimento.getText().toString())) {
            textInputLayoutDataNascimento.setError(getString(R.string.data_nascimento_invalida));
            ok = false;
        }
        else {
            textInputLayoutDataNascimento.setError(null);
        }

        // CPF/CNPJ and phone are validated and sent as the removeNaoNumericos result, not as the
        // masked text on screen.
        String referencia_cpfcnpj = StringUtils.INSTANCE.removeNaoNumericos(editTextCPFCNPJ.getText().toString());
        String referencia_telefone = StringUtils.INSTANCE.removeNaoNumericos(editTextTelefone.getText().toString());

        if(TextUtils.isEmpty(referencia_cpfcnpj)) {
            textInputLayoutCPFCNPJ.setError(getString(R.string.houveram_erros_cpfcnpj_nulo));
            ok = false;
        }
        else if(!StringUtils.INSTANCE.validaCpfCnpj(referencia_cpfcnpj)) {
            textInputLayoutCPFCNPJ.setError(getString(R.string.cpf_cnpj_invalido));
            ok = false;
        }
        else {
            textInputLayoutCPFCNPJ.setError(null);
        }

        // The phone rule goes by the length of that string: 8 or 9 asks for the area code, 1 to 7
        // is invalid, and 10 or more passes. For example, length 9 gets the area-code message and
        // length 10 is accepted.
        if(TextUtils.isEmpty(referencia_telefone)) {
            textInputLayoutTelefone.setError(getString(R.string.houveram_erros_telefone_nulo));
            ok = false;
        }
        else if(referencia_telefone.length() == 8 || referencia_telefone.length() == 9) {
            textInputLayoutTelefone.setError(getString(R.string.ddd_obrigatorio));
            ok = false;
        }
        else if(referencia_telefone.length() < 10) {
            textInputLayoutTelefone.setError(getString(R.string.telefone_invalido));
            ok = false;
        }
        else {
            textInputLayoutTelefone.setError(null);
        }

        if(TextUtils.isEmpty(editTextSenha.getText().toString())) {
            textInputLayoutSenha.setError(getString(R.string.houveram_erros_senha_nulo));
            ok = false;
        }
        else {
            textInputLayoutSenha.setError(null);
        }
        if(TextUtils.isEmpty(editTextRepitaSenha.getText().toString())) {
            textInputLayoutRepitaSenha.setError(getString(R.string.houveram_erros_repita_senha_nulo));
            ok = false;
        }
        else {
            textInputLayoutRepitaSenha.setError(null);
        }

        // The mismatch check runs after the empty check, so it can replace an error that was just
        // cleared. When the repeat field is empty neither branch runs, and the empty-field error
        // stays.
        if(!TextUtils.isEmpty(editTextRepitaSenha.getText().toString()) && !editTextSenha.getText().toString().equals(editTextRepitaSenha.getText().toString())) {
            textInputLayoutRepitaSenha.setError(getString(R.string.houveram_erros_senhas_nao_iguais));
            ok = false;
        }
        else if(!TextUtils.isEmpty(editTextRepitaSenha.getText().toString())) {
            textInputLayoutRepitaSenha.setError(null);
        }

        // Email must be present and pass validaEmail; the empty case and the invalid case each
        // have their own message.
        if(TextUtils.isEmpty(editTextEmail.getText().toString())) {
            textInputLayoutEmail.setError(getString(R.string.houveram_erros_email_nulo));
            ok = false;
        }
        else {
            if(!TextUtils.isEmpty(editTextEmail.getText().toString()) && !StringUtils.INSTANCE.validaEmail(editTextEmail.getText().toString())) {
                textInputLayoutEmail.setError(getString(R.string.houveram_erros_email_invalido));
                ok = false;
            }
            else {
                textInputLayoutEmail.setError(null);
            }
        }

        if(!ok) {
            return;
        }

        // The argument order here must match the indices read in
        // RegistraRepresentanteAsync.doInBackground.
        new ActivityRegistroRepresentante.RegistraRepresentanteAsync().execute(editTextNome.getText().toString(), referencia_cpfcnpj,referencia_telefone,editTextEmail.getText().toString(),editTextSenha.getText().toString(),editTextDataNascimento.getText().toString());
    }

    @Override
    protected void onPause() {
        // Hides the soft keyboard before pausing, using the focused view's window token; with no
        // focused view this step is skipped.
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        super.onPause();
    }

    /**
     * Validates the edit form like registration, but each error also requires the field to be
     * enabled, since configuraEdicao disables every field it filled. No password check runs here,
     * because configuraEdicao hides and disables both password fields.
     */
    private void inciaEdicao() {
        boolean ok = true;
        // A null result is treated below as an invalid date, as is any date later than the current
        // moment.
        Date dataNascimento = DateUtils.Companion.validaDataDdMmAaaa(editTextDataNascimento.getText().toString());
        String referencia_cpfcnpj = StringUtils.INSTANCE.removeNaoNumericos(editTextCPFCNPJ.getText().toString());
        String referencia_telefone = StringUtils.INSTANCE.removeNaoNumericos(editTextTelefone.getText().toString());

        // Disabled fields were pre-filled and locked, so they are not validated
        if(TextUtils.isEmpty(editTextNome.getText().toString()) && editTextNome.isEnabled()) {
            textInputLayoutNome.setError(getString(R.string.houveram_erros_nome_nulo));
            ok = false;
        }
        else {
            textInputLayoutNome.setError(null);
        }

        // For a disabled CPF/CNPJ field both conditions fail and the else branch clears the error,
        // whatever the locked value is.
        if(TextUtils.isEmpty(referencia_cpfcnpj) && editTextCPFCNPJ.isEnabled()) {
            textInputLayoutCPFCNPJ.setError(getString(R.string.houveram_erros_cpfcnpj_nulo));
            ok = false;
        }
        else if(!StringUtils.INSTANCE.validaCpfCnpj(referencia_cpfcnpj) && editTextCPFCNPJ.isEnabled()) {
            textInputLayoutCPFCNPJ.setError(getString(R.string.cpf_cnpj_invalido));
            ok = false;
        }
        else {
            textInputLayoutCPFCNPJ.setError(null);
        }

        if(TextUtils.isEmpty(referencia_telefone) && editTextTelefone.isEnabled()) {
            textInputLayoutTelefone.setError(getString(R.string.houveram_erros_telefone_nulo));
            ok = false;
        }
        else if((referencia_telefone.length() == 8 || referencia_telefone.length() == 9) && editTextTelefone.isEnabled()) {
            textInputLayoutTelefone.setError(getString(R.string.ddd_obrigatorio));
            ok = false;
        }
        else if(referencia_telefone.length() < 10 && editTextTelefone.isEnabled()) {
            textInputLayoutTelefone.setError(getString(R.string.telefone_invalido));
            ok = false;
        }
        else {
            textInputLayoutTelefone.setError(null);
        }

        if(TextUtils.isEmpty(editTextEmail.getText().toString()) && editTextEmail.isEnabled()) {
            textInputLayoutEmail.setError(getString(R.string.houveram_erros_email_nulo));
            ok = false;
        }
        else {
            if(!TextUtils.isEmpty(editTextEmail.getText().toString()) && !StringUtils.INSTANCE.validaEmail(editTextEmail.getText().toString()) && editTextEmail.isEnabled()) {
                textInputLayoutEmail.setError(getString(R.string.houveram_erros_email_invalido));
                ok = false;
            }
            else {
                textInputLayoutEmail.setError(null);
            }
        }

        // Rejects a null parse result or a future date, for example a typed 01/01/2999, unless the
        // field is locked.
        if((dataNascimento == null || new Date().before(dataNascimento)) && editTextDataNascimento.isEnabled()) {
            textInputLayoutDataNascimento.setError(getString(R.string.data_invalida_dd_mm_aaaa));
            ok = false;
        }
        else {
            textInputLayoutDataNascimento.setError(null);
        }

        if(!ok) {
            return;
        }

        // The ids become strings to fit the task's String varargs, and doInBackground parses them
        // back.
        new EdicaoRepresentanteAsync().execute(editTextNome.getText().toString(),editTextSenha.getText().toString(),referencia_telefone,editTextEmail.getText().toString(),referencia_cpfcnpj,editTextDataNascimento.getText().toString(),Integer.toString(idUsuario),Integer.toString(idPessoa));
    }

    /**
     * Reads the edit-mode extras: the ids first, then each profile value. Any value that arrives
     * non-empty is locked with setEnabled(false) and its layout dimmed to 0.4 alpha, so only
     * missing data can be typed. setText on the phone, CPF/CNPJ and date fields also runs their
     * watchers, so prefilled values pass through the masks.
     */
    private void configuraEdicao() {
        if(getIntent().hasExtra("id_usuario")) {
            idUsuario = getIntent().getIntExtra("id_usuario",0);
        }
        if(getIntent().hasExtra("id_pessoa")) {
            idPessoa = getIntent().getIntExtra("id_pessoa",0);
        }
        if(getIntent().hasExtra("nome")) {
            editTextNome.setText(getIntent().getStringExtra("nome"));
            // The check reads the field back rather than the extra, so a null or empty extra
            // leaves the field editable.
            if(!TextUtils.isEmpty(editTextNome.getText().toString())) {
                editTextNome.setEnabled(false);
                textInputLayoutNome.setAlpha(0.4f);
            }
        }
        if(getIntent().hasExtra("cnpj") || getIntent().hasExtra("cpf")) {
            // Login sends the document as cpf or cnpj; the one field takes whichever is filled.
            String cnpj = getIntent().getStringExtra("cnpj");
            editTextCPFCNPJ.setText(TextUtils.isEmpty(cnpj) ? getIntent().getStringExtra("cpf") : cnpj);
            if(!TextUtils.isEmpty(editTextCPFCNPJ.getText().toString())) {
                editTextCPFCNPJ.setEnabled(false);
                textInputLayoutCPFCNPJ.setAlpha(0.4f);
            }
        }
        if(getIntent().hasExtra("data_nascimento")) {
            editTextDataNascimento.setText(getIntent().getStringExtra("data_nascimento"));
            if(!TextUtils.isEmpty(editTextDataNascimento.getText().toString())) {
                editTextDataNascimento.setEnabled(false);
                textInputLayoutDataNascimento.setAlpha(0.4f);
            }
        }
        if(getIntent().hasExtra("telefone")) {
            editTextTelefone.setText(getIntent().getStringExtra("telefone"));
            if(!TextUtils.isEmpty(editTextTelefone.getText().toString())) {
                editTextTelefone.setEnabled(false);
                textInputLayoutTelefone.setAlpha(0.4f);
            }
        }
        if(getIntent().hasExtra("email")) {
            editTextEmail.setText(getIntent().getStringExtra("email"));
            if(!TextUtils.isEmpty(editTextEmail.getText().toString())) {
                editTextEmail.setEnabled(false);
                textInputLayoutEmail.setAlpha(0.4f);
            }
        }
        // In edit mode the password fields are hidden and disabled, and inciaEdicao does not
        // validate them.
        textInputLayoutSenha.setVisibility(View.GONE);
        editTextSenha.setEnabled(false);
        textInputLayoutRepitaSenha.setVisibility(View.GONE);
        editTextRepitaSenha.setEnabled(false);
    }

    /**
     * Alert with a title chosen by the caller; the single button has a null listener, so pressing
     * it only closes the dialog.
     */
    private void alert(String titulo, String texto){
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(titulo);
        b.setMessage(texto);
        b.setPositiveButton(R.string.entendido, null);
        b.create().show();
    }

    /**
     * Variant with a fixed attention title, used by both tasks to report a failed request.
     */
    private void alert(String texto){
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.atencao);
        b.setMessage(texto);
        b.setPositiveButton(R.string.entendido, null);
        b.create().show();
    }
}
