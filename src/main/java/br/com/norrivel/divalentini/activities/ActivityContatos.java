/*
 * Loads the user's contact groups in the background and builds the contact list on screen from
 * code-created TextViews. CarregaContatosAsync is an inner class, so it reads and writes the
 * activity's views and the contatos field directly. For each group it adds a heading, then for
 * each contact a name line and any non-empty phone, email and address lines. Each of those last
 * three lines opens the dialer, a mail handler or a map URL when tapped.
 */
package br.com.norrivel.divalentini.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.dao.GrupoContatoDAO;
import br.com.norrivel.divalentini.helper.Keys;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.Contato;
import br.com.norrivel.divalentini.model.GrupoContato;

import java.util.ArrayList;
import java.util.List;

public class ActivityContatos extends AppCompatActivity {

    /**
     * Replaced on each successful load and used only while the list views are being built.
     */
    private List<GrupoContato> contatos;
    private LinearLayout linearLayoutContatos;
    private ProgressBar progressBarContatos;
    private TextView textViewInfoError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contatos);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        linearLayoutContatos = findViewById(R.id.linearLayoutContatos);
        progressBarContatos = findViewById(R.id.progressBarContatos);
        textViewInfoError = findViewById(R.id.textViewErrorInfo);

        // The empty string argument is not read by doInBackground.
        new CarregaContatosAsync().execute("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * onPreExecute hides both the list and the error text and shows the progress bar.
     * onPostExecute then ends in exactly one of three states: error text, empty-list text, or the
     * filled list, and hides the progress bar in each.
     */
    private class CarregaContatosAsync extends AsyncTask<String, Void, String> {

        private TranslateMessage tm;


        @Override
        protected String doInBackground(String... strings) {
            SharedPreferences persistence = getSharedPreferences("properties_keys", MODE_PRIVATE);
            // The stored user id defaults to -1 when absent.
            tm = new GrupoContatoDAO().getGruposContatos(getApplicationContext(), persistence.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1));

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            linearLayoutContatos.setVisibility(View.GONE);
            textViewInfoError.setVisibility(View.GONE);
            progressBarContatos.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // A positive codigo means the DAO reported a failure; the user message is shown and
            // the developer message is logged when present.
            if (tm.getCodigo() > 0) {
                textViewInfoError.setText(tm.getMensagem());
                textViewInfoError.setVisibility(View.VISIBLE);
                progressBarContatos.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(tm.getMensagemDesenvolvedor())) {
                    Log.e("[ERRO]", tm.getMensagemDesenvolvedor());
                }
            } else {

                // This DAO returns its list through getObj, and the code expects a list of
                // GrupoContato.
                contatos = (ArrayList<GrupoContato>) tm.getObj();
                if (contatos.size() > 0) {

                    // Old rows are cleared first so that a repeated load rebuilds the list instead
                    // of appending duplicates.
                    linearLayoutContatos.removeAllViews();

                    // One params object is shared by all group headings and one by all contact
                    // lines. Margins here are in pixels: headings get 20 on each side, 15 above
                    // and 5 below, while contact lines get only the 20 side margins.
                    LinearLayout.LayoutParams llGrupoContatos = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    llGrupoContatos.setMargins(20, 15, 20, 5);
                    LinearLayout.LayoutParams llContatos = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    llContatos.setMargins(20, 0, 20, 0);

                    // Views are added in reading order: the group heading, then for each contact
                    // its name, phone, email and address, each added only when non-empty.
                    for (GrupoContato g : contatos) {
                        TextView textViewGrupo = new TextView( ActivityContatos.this );
                        textViewGrupo.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                        textViewGrupo.setTextSize(19);
                        textViewGrupo.setLayoutParams(llGrupoContatos);
                        textViewGrupo.setText(g.getNome().toUpperCase());
                        textViewGrupo.setPadding(0, 20, 0, 0);

                        linearLayoutContatos.addView(textViewGrupo);

                        for (Contato c : g.getContatos()) {

                            TextView textViewNomeContato = new TextView(ActivityContatos.this);
                            textViewNomeContato.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                            textViewNomeContato.setTextSize(16);
                            textViewNomeContato.setLayoutParams(llContatos);
                            textViewNomeContato.setText(c.getNome());
                            textViewNomeContato.setPadding(0, 20, 0, 0);
                            linearLayoutContatos.addView(textViewNomeContato);

                            if (!TextUtils.isEmpty(c.getTelefone())) {
                                final TextView textViewContatoTel = new TextView(ActivityContatos.this);
                                textViewContatoTel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorEscuroAtenuado));
                                textViewContatoTel.setTextSize(14);
                                textViewContatoTel.setLayoutParams(llContatos);
                                textViewContatoTel.setText(c.getTelefone());
                                // The underline sets phone and email apart as links; the address
                                // line below is tappable too but is left without one.
                                textViewContatoTel.setPaintFlags(textViewContatoTel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                textViewContatoTel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The number is read back from the view at tap time, so
                                        // "5551234" becomes "tel:5551234". ACTION_DIAL opens the
                                        // dialer with the number filled in and does not place the
                                        // call.
                                        final String tel = "tel:" + textViewContatoTel.getText().toString();
                                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(tel));
                                        startActivity(intent);
                                    }
                                });
                                linearLayoutContatos.addView(textViewContatoTel);
                            }

                            if (!TextUtils.isEmpty(c.getEmail())) {
                                final TextView textViewContatoEmail = new TextView(ActivityContatos.this);
                                textViewContatoEmail.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorEscuroAtenuado));
                                textViewContatoEmail.setTextSize(14);
                                textViewContatoEmail.setLayoutParams(llContatos);
                                textViewContatoEmail.setText(c.getEmail());
                                linearLayoutContatos.addView(textViewContatoEmail);
                                textViewContatoEmail.setPaintFlags(textViewContatoEmail.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                textViewContatoEmail.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The address goes into a mailto URI, and ACTION_VIEW lets
                                        // any installed mail app handle it.
                                        final String email = "mailto:" + textViewContatoEmail.getText().toString();
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(email));
                                        startActivity(intent);
                                    }
                                });
                            }

                            if (!TextUtils.isEmpty(c.getEndereco())) {

                                final TextView textViewContatoEndereco = new TextView(ActivityContatos.this);
                                textViewContatoEndereco.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorEscuroAtenuado));
                                textViewContatoEndereco.setTextSize(14);
                                textViewContatoEndereco.setLayoutParams(llContatos);
                                textViewContatoEndereco.setText(c.getEndereco());
                                linearLayoutContatos.addView(textViewContatoEndereco);
                                textViewContatoEndereco.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Uri.encode percent-escapes the address so spaces and
                                        // commas survive in the query. For example, "Rua A, 10"
                                        // becomes "Rua%20A%2C%2010".
                                        String uri = "http://maps.google.co.in/maps?q=" + Uri.encode(textViewContatoEndereco.getText().toString());
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                        startActivity(intent);
                                    }
                                });
                            }
                        }
                    }

                    // The list becomes visible only after every row has been added, so it never
                    // shows half built.
                    linearLayoutContatos.setVisibility(View.VISIBLE);
                    progressBarContatos.setVisibility(View.GONE);
                } else {
                    // An empty group list is reported with a string resource, since the DAO
                    // returned no error code.
                    textViewInfoError.setText(getString(R.string.nenhum_contato_encontrado));
                    textViewInfoError.setVisibility(View.VISIBLE);
                    progressBarContatos.setVisibility(View.GONE);
                }
            }
        }
    }
}
