/*
 * Shows the rewards a user can redeem and lets them request one. On creation, the user id is read
 * from the "properties_keys" preferences and CarregaRecompensasAsync loads the prizes and the user
 * through PremioDAO off the main thread. It then shows either an error text or the list, and puts
 * the user's points in the menu item's title. Tapping a prize opens a confirmation dialog, which
 * also asks for a size when the prize uses one. Confirming starts SolicitaPremioAsync, which sends
 * the request, reloads the list on success and always ends with an alert of the returned message.
 * The tasks share the activity's fields (idUsuario, premios, usuario, btnMeusPontos,
 * solicitaPremioAsync), and both hand their result back through a TranslateMessage field, not
 * through the task's String result.
 */
package br.com.norrivel.divalentini.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterPremios;
import br.com.norrivel.divalentini.dao.PremioDAO;
import br.com.norrivel.divalentini.helper.Keys;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.Premio;
import br.com.norrivel.divalentini.model.Usuario;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecompensas extends AppCompatActivity {

    private RecyclerView recyclerViewRecompensas;
    private ProgressBar progressBarRecompensas;
    private TextView textViewErrorInfo;
    private List<Premio> premios;
    private int idUsuario;
    private Usuario usuario;
    private MenuItem btnMeusPontos;
    private FrameLayout containerRecompensas;
    /**
     * Holds the latest request task so onDestroy can cancel it and close its progress dialog.
     */
    private SolicitaPremioAsync solicitaPremioAsync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recompensas);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        containerRecompensas = findViewById(R.id.containerRecompensas);
        recyclerViewRecompensas = findViewById(R.id.recyclerViewRecompensas);
        progressBarRecompensas = findViewById(R.id.progressBarRecompensas);
        textViewErrorInfo = findViewById(R.id.textViewErrorInfo);

        SharedPreferences preferences = getSharedPreferences("properties_keys", Context.MODE_PRIVATE);
        // Falls back to -1 when no id has been stored, and that value is passed to the load task
        // unchanged.
        idUsuario = preferences.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);

        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(getApplicationContext(),
                        DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.shape_divider));

        recyclerViewRecompensas.setHasFixedSize(true);
        recyclerViewRecompensas.setLayoutManager(linearLayoutManager);
        recyclerViewRecompensas.addItemDecoration(dividerItemDecoration);

        // The load starts right away, and its success branch retitles btnMeusPontos, so it needs
        // onCreateOptionsMenu to have already set that field.
        new CarregaRecompensasAsync().execute(idUsuario);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_recompensas, menu);
        // Kept in a field so each load can write the user's point count into this item's title.
        btnMeusPontos = menu.findItem(R.id.btn_meus_pontos);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow in the action bar closes the screen, and the item is still passed on to
        // super.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (solicitaPremioAsync != null) {
            // With cancel(false) the background call may still run to the end, but AsyncTask then
            // calls onCancelled instead of onPostExecute, so no alert or reload hits a destroyed
            // activity. The dialog is dismissed here because onPostExecute will not do it.
            solicitaPremioAsync.cancel(false);
            if (solicitaPremioAsync.progressDialog != null) {
                solicitaPremioAsync.progressDialog.dismiss();
            }
        }
        super.onDestroy();
    }

    /**
     * Loads the prize list and the user. doInBackground always returns null; the outcome is read
     * from tm in onPostExecute.
     */
    private class CarregaRecompensasAsync extends AsyncTask<Integer, Void, String> {

        private TranslateMessage tm;

        @Override
        protected String doInBackground(Integer... params) {

            int idUsuario = params[0];
            // Runs on the worker thread and stores in tm a code, the user and developer messages,
            // and a params array.
            tm = new PremioDAO().getPremios(getApplicationContext(), idUsuario);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Also runs on every reload after a successful request, so the old list is hidden
            // behind the progress bar until new data arrives.
            textViewErrorInfo.setVisibility(View.GONE);
            recyclerViewRecompensas.setVisibility(View.GONE);
            progressBarRecompensas.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // A code above 0 means failure. Any other code is read as success, and then params[0]
            // must be the prize list and params[1] the user.
            if(tm.getCodigo() > 0) {

                textViewErrorInfo.setText(tm.getMensagem());
                textViewErrorInfo.setVisibility(View.VISIBLE);
                progressBarRecompensas.setVisibility(View.GONE);

                if(!TextUtils.isEmpty(tm.getMensagemDesenvolvedor())) {
                    Log.e("[ERRO]", tm.getMensagemDesenvolvedor());
                }

            } else {

                premios = (ArrayList<Premio>) tm.getParams()[0];
                usuario = (Usuario) tm.getParams()[1];

                // Exactly 1 point takes the singular string and every other count, 0 included,
                // takes the plural. "%d" is swapped by plain text replacement, so 3 points puts
                // "3" into the plural text.
                if(usuario.getPontos() == 1) {

                    btnMeusPontos.setTitle(getString(R.string.d_pontos_disponivel)
                            .replace("%d", Integer.toString(usuario.getPontos())));

                } else {

                    btnMeusPontos.setTitle(getString(R.string.d_pontos_disponiveis)
                            .replace("%d", Integer.toString(usuario.getPontos())));

                }

                // A new adapter is built on every load and replaces the list's current one.
                RecyclerViewAdapterPremios adapterPremios = new RecyclerViewAdapterPremios(
                        getApplicationContext(),
                        ActivityRecompensas.this.premios,
                        usuario);

                adapterPremios.setOnItemClickListener(new RecyclerViewAdapterPremios.OnItemClickListener() {
                    @Override
                    public void onItemClick(final Premio premio) {

                        // The size layout is inflated on every tap but only attached when the
                        // prize uses a size. Otherwise editTextNumero stays detached and its text
                        // is empty.
                        RelativeLayout layout = (RelativeLayout) getLayoutInflater()
                                .inflate(R.layout.fragment_modal_resgatar_premios, null);

                        final EditText editTextNumero = layout.findViewById(R.id.editTextModalPremios);

                        final AlertDialog.Builder builder = new AlertDialog.Builder(ActivityRecompensas.this);

                        builder.setTitle(R.string.solicitacao_premio);
                        builder.setMessage(R.string.voce_deseja_solicitar_premio);

                        if(premio.isUsaTamanho()) {
                            builder.setView(layout);
                        }

                        // No listener is passed here so the dialog does not close by itself. The
                        // click handler is set after show(), which lets a missing size keep the
                        // dialog open.
                        builder.setPositiveButton(R.string.confirmar, null);
                        builder.setNegativeButton(R.string.cancelar, null);

                        final AlertDialog dialog = builder.create();
                        dialog.show();

                        // getButton returns the button only once the dialog has been shown, which
                        // is why this comes after show().
                        final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        positiveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The request goes ahead when a size was typed or the prize needs
                                // none. For example, a sized prize with an empty field shows the
                                // toast and leaves the dialog open.
                                if(!TextUtils.isEmpty(editTextNumero.getText().toString())
                                        || !premio.isUsaTamanho()) {

                                    dialog.dismiss();
                                    solicitaPremioAsync = new SolicitaPremioAsync();
                                    // The arguments must stay in the order user id, prize id, size
                                    // text, because SolicitaPremioAsync reads them back by index
                                    // and casts them.
                                    solicitaPremioAsync.execute(idUsuario,
                                            premio.getId(),
                                            editTextNumero.getText().toString());

                                } else {

                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.insira_tamanho_calcado),
                                            Toast.LENGTH_LONG).show();

                                }
                            }
                        });
                    }
                });

                recyclerViewRecompensas.setAdapter(adapterPremios);
                progressBarRecompensas.setVisibility(View.GONE);
                recyclerViewRecompensas.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Sends one prize request. The String result is always null; the outcome is read from tm.
     */
    private class SolicitaPremioAsync extends AsyncTask<Object, Void, String> {

        private TranslateMessage tm;
        private ProgressDialog progressDialog;

        @Override
        protected String doInBackground(Object... params) {

            // These casts rely on the argument order used in the confirm click handler.
            int idUsuario = (int) params[0];
            int idPremio = (int) params[1];
            String tamanho = (String) params[2];

            tm = new PremioDAO().solicitaPremioTam(
                    getApplicationContext(),
                    idUsuario,
                    idPremio,
                    tamanho);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(ActivityRecompensas.this);
            progressDialog.setTitle(R.string.aguarde);
            progressDialog.setMessage(getString(R.string.solicitando_premio));
            progressDialog.setIndeterminate(true);
            // The dialog cannot be dismissed by the user; it is closed in onPostExecute, or in
            // onDestroy if the activity goes first.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            // Only code 0 reloads the list so the points and prizes are shown fresh. The message
            // alert below is shown for every code.
            if(tm.getCodigo() == 0) {
                new CarregaRecompensasAsync().execute(idUsuario);
            }

            alert(tm.getMensagem());
        }

    }

    private void alert(String titulo, String mensagem) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titulo);
        builder.setMessage(mensagem);
        builder.setPositiveButton(R.string.entendido, null);
        builder.create().show();

    }

    /**
     * Shows a one-button alert with the fixed "atencao" title.
     */
    private void alert(String mensagem) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.atencao);
        builder.setMessage(mensagem);
        builder.setPositiveButton(R.string.entendido, null);
        builder.create().show();

    }

}
