/*
 * Shows the users returned for the signed-in user, split into two sections by status, and lets
 * them be acted on without leaving the screen. On create and on each reload, CarregaUsuariosAsync
 * fetches the list through UsuarioDAO in the background and builds the cards. Users with status
 * 'P' go into linearLayoutUsuariosNovos with buttons that run ReprovaUsuarioAsync or
 * AprovaUsuarioAsync. Every other user goes into linearLayoutUsuariosAntigos, and tapping one of
 * those cards opens ActivityEditarUsuario. The approve and reject tasks change the sections in
 * place rather than reloading, and they rely on each non-empty section holding a header TextView
 * at index 0.
 */
package br.com.norrivel.divalentini.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.dao.UsuarioDAO;
import br.com.norrivel.divalentini.helper.Keys;
import br.com.norrivel.divalentini.helper.StringUtils;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.Usuario;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the views shared by the three inner tasks. Their onPreExecute and onPostExecute run on the
 * main thread, so they can touch these fields directly.
 */
public class ActivityGerenciarUsuarios extends AppCompatActivity {

    private FrameLayout containerGerenciarUsuarios;
    /**
     * Shows either the load error message or the no-users text, and is hidden again at the start
     * of every load.
     */
    private TextView textViewInfoError;
    /**
     * Wraps both sections and is made visible only after a load that returned at least one user.
     */
    private LinearLayout linearLayoutUsuarios;
    /**
     * Section for status 'P' users. Whenever it has children, child 0 is its header, and the
     * reject and approve tasks depend on that when they remove cards.
     */
    private LinearLayout linearLayoutUsuariosNovos;
    /**
     * Section for all other users, with the same header at index 0. AprovaUsuarioAsync inserts new
     * cards at index 1, directly under that header.
     */
    private LinearLayout linearLayoutUsuariosAntigos;
    private ProgressBar progressBarGerenciarUsuarios;
    /**
     * Assigned from each successful load result and iterated to build the cards.
     */
    private List<Usuario> usuarios;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gerenciar_usuarios);
        // The up arrow enabled here arrives in onOptionsItemSelected as android.R.id.home and
        // finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        containerGerenciarUsuarios = findViewById(R.id.containerGerenciarUsuarios);
        textViewInfoError = findViewById(R.id.textViewInfoError);
        linearLayoutUsuarios = findViewById(R.id.linearLayoutUsuarios);
        linearLayoutUsuariosNovos = findViewById(R.id.linearLayoutUsuariosNovos);
        linearLayoutUsuariosAntigos = findViewById(R.id.linearLayoutUsuariosAntigos);
        progressBarGerenciarUsuarios = findViewById(R.id.progressBarGerenciarUsuarios);

        // First load. The view lookups above must come before it, because onPreExecute touches
        // those views immediately on the main thread.
        new CarregaUsuariosAsync().execute("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies btn_recarregar, which onOptionsItemSelected turns into a
        // fresh load.
        getMenuInflater().inflate(R.menu.menu_gerenciar_usuarios, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.btn_recarregar:
                // Each load empties both sections again just before rebuilding them, so cards are
                // not duplicated even when loads overlap.
                new CarregaUsuariosAsync().execute("");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // Only a RESULT_OK return triggers the reload and the notice.
        if (requestCode == Keys.EDITAR_USUARIO && resultCode == Activity.RESULT_OK) {
            // Keys.EDITAR_USUARIO is the request code used by every card tap that opens
            // ActivityEditarUsuario, so only returns from that screen land here. The notice dialog
            // appears while the reload is still running.
            new CarregaUsuariosAsync().execute("");
            alert(getString(R.string.usuario_atualizado));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Variant with a caller-chosen title; otherwise it builds the same dialog as the one-argument
     * form below.
     */
    private void alert(String titulo, String mensagem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titulo);
        builder.setMessage(mensagem);
        builder.setPositiveButton(R.string.entendido, null);
        builder.create().show();
    }

    /**
     * Used by the approve and reject tasks to show the server's error message. The button has no
     * listener, so tapping it only closes the dialog.
     */
    private void alert(String mensagem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.atencao);
        builder.setMessage(mensagem);
        builder.setPositiveButton(R.string.entendido, null);
        builder.create().show();
    }

    /**
     * Loads every user for the signed-in user and rebuilds both sections. doInBackground returns
     * null, and the result travels through the translateMessage field instead, which AsyncTask
     * makes visible to onPostExecute on the main thread.
     */
    private class CarregaUsuariosAsync extends AsyncTask<String, Void, String> {

        private TranslateMessage translateMessage;

        @Override
        protected String doInBackground(String... strings) {

            // doInBackground ignores its arguments. The signed-in user's ID is read from the
            // "properties_keys" preferences, and -1 is sent when none is stored.
            SharedPreferences sharedPreferences = getSharedPreferences("properties_keys", Context.MODE_PRIVATE);
            translateMessage = new UsuarioDAO().getUsuariosNovosAntigos(getApplicationContext(), sharedPreferences.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1));

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the fetch. It hides the error text and the list,
            // shows the spinner and empties both sections, so every load starts from nothing.
            textViewInfoError.setVisibility(View.GONE);
            linearLayoutUsuarios.setVisibility(View.GONE);
            progressBarGerenciarUsuarios.setVisibility(View.VISIBLE);
            linearLayoutUsuariosNovos.removeAllViews();
            linearLayoutUsuariosAntigos.removeAllViews();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // A positive code marks failure: the message goes on screen, the developer message
            // (when present) goes to the error log, and the list stays hidden. Zero or a negative
            // code counts as success.
            if (translateMessage.getCodigo() > 0) {
                textViewInfoError.setText(translateMessage.getMensagem());
                textViewInfoError.setVisibility(View.VISIBLE);
                progressBarGerenciarUsuarios.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(translateMessage.getMensagemDesenvolvedor())) {
                    Log.e("[ERRO]", translateMessage.getMensagemDesenvolvedor());
                }
            } else {
                linearLayoutUsuariosNovos.removeAllViews();
                linearLayoutUsuariosAntigos.removeAllViews();
                // On success getObj() is expected to hold an ArrayList of Usuario.
                usuarios = (ArrayList<Usuario>) translateMessage.getObj();
                // An empty list shows the no-users text in place of the sections.
                if (usuarios.size() > 0) {
                    // titulo and tituloNovo record whether each section has received its header
                    // yet, so a header is added only before that section's first card. Example:
                    // statuses P, A, P give Novos = header, card, card and Antigos = header, card.
                    boolean titulo = false;
                    boolean tituloNovo = false;
                    // usuario is final, so each card's listeners capture their own user rather
                    // than a later one from the loop.
                    for (final Usuario usuario : usuarios) {
                        // Only the exact status 'P' lands in the Novos section; any other status
                        // character goes to Antigos.
                        if (usuario.getStatus() == 'P') {
                            if (!tituloNovo) {
                                TextView textViewTitulo = new TextView(ActivityGerenciarUsuarios.this);
                                textViewTitulo.setPadding(20, 40, 20, 20);
                                textViewTitulo.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                                textViewTitulo.setTextSize(18);
                                textViewTitulo.setText(getString(R.string.usuarios_aguardando_aprovacao).toUpperCase());

                                // Cards are inflated without a parent and added below. Each one
                                // shows the name and the registration date.
                                final RelativeLayout rlUsuario = (RelativeLayout) getLayoutInflater().inflate(R.layout.fragment_gerenciar_usuarios_novo_usuario, null);
                                ((TextView) rlUsuario.findViewById(R.id.textViewNomePerfil)).setText(usuario.getNome());
                                ((TextView) rlUsuario.findViewById(R.id.textViewDataCadastro)).setText(usuario.getDataCadastro());


                                TextView textViewEmpresaRazaoSocial = rlUsuario.findViewById(R.id.textViewEmpresaRazaoSocial);
                                TextView textViewEmpresaCNPJ = rlUsuario.findViewById(R.id.textViewEmpresaCNPJ);

                                // Se existe pelo menos uma empresa, exibe

                                if (usuario.getEmpresas().size() > 0) {
                                    // Only the first entry of getEmpresas() is shown, even when
                                    // there are several; with none, both company lines are hidden.
                                    textViewEmpresaRazaoSocial.setText(usuario.getEmpresas().get(0).getRazaoSocial());
                                    textViewEmpresaCNPJ.setText(usuario.getEmpresas().get(0).getCnpj());
                                } else {
                                    textViewEmpresaRazaoSocial.setVisibility(View.GONE);
                                    textViewEmpresaCNPJ.setVisibility(View.GONE);
                                }

                                rlUsuario.findViewById(R.id.btnReprovar).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // rlUsuario is passed so that, on success, the task
                                        // removes exactly this card from the section.
                                        new ReprovaUsuarioAsync(usuario.getId(), rlUsuario).execute("");
                                    }
                                });

                                rlUsuario.findViewById(R.id.btnAprovar).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Status 'A' is sent. usuario is passed so the task can
                                        // build this user's card for the other section without a
                                        // reload.
                                        new AprovaUsuarioAsync(usuario.getId(), 'A', usuario, rlUsuario).execute("");
                                    }
                                });

                                // Header first, then the card, so the header sits at index 0.
                                linearLayoutUsuariosNovos.addView(textViewTitulo);
                                linearLayoutUsuariosNovos.addView(rlUsuario);
                                tituloNovo = true;
                            } else {
                                // Every later 'P' user gets the same card as above, without a
                                // header.
                                final RelativeLayout rlUsuario = (RelativeLayout) getLayoutInflater().inflate(R.layout.fragment_gerenciar_usuarios_novo_usuario, null);
                                ((TextView) rlUsuario.findViewById(R.id.textViewNomePerfil)).setText(usuario.getNome());
                                ((TextView) rlUsuario.findViewById(R.id.textViewDataCadastro)).setText(usuario.getDataCadastro());


                                TextView textViewEmpresaRazaoSocial = rlUsuario.findViewById(R.id.textViewEmpresaRazaoSocial);
                                TextView textViewEmpresaCNPJ = rlUsuario.findViewById(R.id.textViewEmpresaCNPJ);

                                // Se existe pelo menos uma empresa, exibe

                                if (usuario.getEmpresas().size() > 0) {
                                    textViewEmpresaRazaoSocial.setText(usuario.getEmpresas().get(0).getRazaoSocial());
                                    textViewEmpresaCNPJ.setText(usuario.getEmpresas().get(0).getCnpj());
                                } else {
                                    textViewEmpresaRazaoSocial.setVisibility(View.GONE);
                                    textViewEmpresaCNPJ.setVisibility(View.GONE);
                                }

                                rlUsuario.findViewById(R.id.btnReprovar).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new ReprovaUsuarioAsync(usuario.getId(), rlUsuario).execute("");
                                    }
                                });

                                rlUsuario.findViewById(R.id.btnAprovar).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new AprovaUsuarioAsync(usuario.getId(), 'A', usuario, rlUsuario).execute("");
                                    }
                                });
                                linearLayoutUsuariosNovos.addView(rlUsuario);
                            }
                        } else {

                            if (!titulo) {

                                TextView textViewTitulo = new TextView(ActivityGerenciarUsuarios.this);
                                textViewTitulo.setPadding(20, 40, 20, 20);
                                textViewTitulo.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                                textViewTitulo.setTextSize(18);
                                textViewTitulo.setText(getString(R.string.usuarios).toUpperCase());

                                // This layout has no action buttons. The card shows the name, the
                                // profile line and the first company.
                                final RelativeLayout rlUsuario = (RelativeLayout) getLayoutInflater().inflate(R.layout.fragment_gerenciar_usuarios_usuario, null);
                                ((TextView) rlUsuario.findViewById(R.id.textViewNomePerfil)).setText(usuario.getNome());
                                TextView textViewFuncao = rlUsuario.findViewById(R.id.textViewFuncao);

                                // The profile line shows getPerfilUsuario().getNome() and is
                                // hidden when StringUtils reports it as empty.
                                if (!StringUtils.INSTANCE.isEmpty(usuario.getPerfilUsuario().getNome())) {
                                    textViewFuncao.setText(usuario.getPerfilUsuario().getNome());
                                    textViewFuncao.setVisibility(View.VISIBLE);
                                } else {
                                    textViewFuncao.setVisibility(View.GONE);
                                }

                                TextView textViewEmpresaRazaoSocial = rlUsuario.findViewById(R.id.textViewEmpresaRazaoSocial);
                                TextView textViewEmpresaCNPJ = rlUsuario.findViewById(R.id.textViewEmpresaCNPJ);

                                // Se existe pelo menos uma empresa, exibe

                                if (usuario.getEmpresas().size() > 0) {
                                    textViewEmpresaRazaoSocial.setText(usuario.getEmpresas().get(0).getRazaoSocial());
                                    textViewEmpresaCNPJ.setText(usuario.getEmpresas().get(0).getCnpj());
                                } else {
                                    textViewEmpresaRazaoSocial.setVisibility(View.GONE);
                                    textViewEmpresaCNPJ.setVisibility(View.GONE);
                                }

                                // Tapping the card opens ActivityEditarUsuario with the user's ID
                                // under "idUsuarioEdicao". A RESULT_OK return reloads the whole
                                // list in onActivityResult.
                                rlUsuario.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(getApplicationContext(), ActivityEditarUsuario.class);
                                        intent.putExtra("idUsuarioEdicao", usuario.getId());
                                        startActivityForResult(intent, Keys.EDITAR_USUARIO);
                                    }
                                });

                                linearLayoutUsuariosAntigos.addView(textViewTitulo);
                                linearLayoutUsuariosAntigos.addView(rlUsuario);
                                titulo = true;
                            } else {
                                // Every later non-'P' user gets the same card and tap behaviour,
                                // without a header.
                                final RelativeLayout rlUsuario = (RelativeLayout) getLayoutInflater().inflate(R.layout.fragment_gerenciar_usuarios_usuario, null);
                                ((TextView) rlUsuario.findViewById(R.id.textViewNomePerfil)).setText(usuario.getNome());
                                TextView textViewFuncao = rlUsuario.findViewById(R.id.textViewFuncao);

                                if (!StringUtils.INSTANCE.isEmpty(usuario.getPerfilUsuario().getNome())) {
                                    textViewFuncao.setText(usuario.getPerfilUsuario().getNome());
                                    textViewFuncao.setVisibility(View.VISIBLE);
                                } else {
                                    textViewFuncao.setVisibility(View.GONE);
                                }

                                TextView textViewEmpresaRazaoSocial = rlUsuario.findViewById(R.id.textViewEmpresaRazaoSocial);
                                TextView textViewEmpresaCNPJ = rlUsuario.findViewById(R.id.textViewEmpresaCNPJ);

                                // Se existe pelo menos uma empresa, exibe

                                if (usuario.getEmpresas().size() > 0) {
                                    textViewEmpresaRazaoSocial.setText(usuario.getEmpresas().get(0).getRazaoSocial());
                                    textViewEmpresaCNPJ.setText(usuario.getEmpresas().get(0).getCnpj());
                                } else {
                                    textViewEmpresaRazaoSocial.setVisibility(View.GONE);
                                    textViewEmpresaCNPJ.setVisibility(View.GONE);
                                }

                                rlUsuario.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(getApplicationContext(), ActivityEditarUsuario.class);
                                        intent.putExtra("idUsuarioEdicao", usuario.getId());
                                        startActivityForResult(intent, Keys.EDITAR_USUARIO);
                                    }
                                });

                                linearLayoutUsuariosAntigos.addView(rlUsuario);
                            }
                        }
                    }

                    // The container is shown and the spinner hidden only after the whole list is
                    // built.
                    linearLayoutUsuarios.setVisibility(View.VISIBLE);
                    progressBarGerenciarUsuarios.setVisibility(View.GONE);
                } else {
                    textViewInfoError.setText(getString(R.string.nenhum_usuario_encontrado));
                    textViewInfoError.setVisibility(View.VISIBLE);
                    progressBarGerenciarUsuarios.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Calls UsuarioDAO.excluiUsuario for one 'P' user. On success it removes that user's card from
     * the Novos section in place, with no reload.
     */
    private class ReprovaUsuarioAsync extends AsyncTask<String, Void, String> {

        TranslateMessage translateMessage;
        private ProgressDialog progressDialog;
        private int idUsuario;
        /**
         * The card that was tapped; it is removed only when the call succeeds.
         */
        private RelativeLayout oldView;

        public ReprovaUsuarioAsync(int idUsuario, RelativeLayout oldView) {
            this.idUsuario = idUsuario;
            this.oldView = oldView;
        }

        @Override
        protected String doInBackground(String... strings) {
            SharedPreferences sharedPreferences = getSharedPreferences("properties_keys", Context.MODE_PRIVATE);
            // Sends both the signed-in user's ID (-1 if none is stored) and the target user's ID.
            translateMessage = new UsuarioDAO().excluiUsuario(getApplicationContext(), sharedPreferences.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1), idUsuario);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ActivityGerenciarUsuarios.this);
            progressDialog.setTitle(R.string.aguarde);
            progressDialog.setMessage(getString(R.string.reprovando_usuario));
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot dismiss the dialog with back while the request
            // runs; onPostExecute closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog is dismissed before either branch, so it closes on failure as well as on
            // success.
            if (progressDialog != null)
                progressDialog.dismiss();
            // On failure the card stays in place and the server message is shown in a dialog, so
            // the action can be tried again.
            if (translateMessage.getCodigo() > 0) {
                alert(translateMessage.getMensagem());
                if (!TextUtils.isEmpty(translateMessage.getMensagemDesenvolvedor())) {
                    Log.e("[ERRO]", translateMessage.getMensagemDesenvolvedor());
                }
            } else {
                linearLayoutUsuariosNovos.removeView(oldView);
                // With the header at index 0, a count of 1 means the last card is gone, so the
                // header is cleared too. Example: header plus two cards is 3 children; after two
                // removals the count is 1 and the section becomes empty.
                if (linearLayoutUsuariosNovos.getChildCount() == 1) {
                    linearLayoutUsuariosNovos.removeAllViews();
                }
            }
        }
    }

    /**
     * Sends a new status for one user through UsuarioDAO.updateStatusUsuario. On success it moves
     * the user: the old card leaves Novos and a new card built from the captured Usuario enters
     * Antigos.
     */
    private class AprovaUsuarioAsync extends AsyncTask<String, Void, String> {

        TranslateMessage translateMessage;
        private ProgressDialog progressDialog;
        private int idUsuario;
        /**
         * The status sent to the server; the only callers pass 'A'.
         */
        private char status;
        private Usuario usuario;
        private RelativeLayout oldView;

        AprovaUsuarioAsync(int idUsuario, char status, Usuario usuario, RelativeLayout oldView) {
            this.idUsuario = idUsuario;
            this.status = status;
            this.usuario = usuario;
            this.oldView = oldView;
        }

        @Override
        protected String doInBackground(String... strings) {
            SharedPreferences sharedPreferences = getSharedPreferences("properties_keys", Context.MODE_PRIVATE);
            // Same ID source as the other tasks, plus the target user's ID and the new status.
            translateMessage = new UsuarioDAO().updateStatusUsuario(getApplicationContext(), sharedPreferences.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1), idUsuario, status);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ActivityGerenciarUsuarios.this);
            progressDialog.setTitle(R.string.aguarde);
            progressDialog.setMessage(getString(R.string.aprovando_usuario));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (progressDialog != null)
                progressDialog.dismiss();

            if (translateMessage.getCodigo() > 0) {
                alert(translateMessage.getMensagem());
                if (!TextUtils.isEmpty(translateMessage.getMensagemDesenvolvedor())) {
                    Log.e("[ERRO]", translateMessage.getMensagemDesenvolvedor());
                }
            } else {
                // Same header cleanup as in ReprovaUsuarioAsync: a lone remaining header is
                // removed.
                linearLayoutUsuariosNovos.removeView(oldView);
                if (linearLayoutUsuariosNovos.getChildCount() == 1) {
                    linearLayoutUsuariosNovos.removeAllViews();
                }
                // An empty Antigos section gets its header first. The insert at index 1 below
                // needs at least one existing child, or addView throws.
                if (linearLayoutUsuariosAntigos.getChildCount() <= 0) {
                    TextView textViewTitulo = new TextView(ActivityGerenciarUsuarios.this);
                    textViewTitulo.setPadding(20, 40, 20, 20);
                    textViewTitulo.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                    textViewTitulo.setTextSize(18);
                    textViewTitulo.setText(getString(R.string.usuarios).toUpperCase());
                    linearLayoutUsuariosAntigos.addView(textViewTitulo);
                }

                // Built like the non-'P' cards in CarregaUsuariosAsync, from the Usuario object
                // captured when the button was tapped.
                final RelativeLayout rlUsuario = (RelativeLayout) getLayoutInflater().inflate(R.layout.fragment_gerenciar_usuarios_usuario, null);
                ((TextView) rlUsuario.findViewById(R.id.textViewNomePerfil)).setText(usuario.getNome());
                TextView textViewFuncao = rlUsuario.findViewById(R.id.textViewFuncao);

                // The profile line here reads getDescricaoPerfil(), whereas cards built by the
                // load read getPerfilUsuario().getNome().
                if (!StringUtils.INSTANCE.isEmpty(usuario.getDescricaoPerfil())) {
                    textViewFuncao.setText(usuario.getDescricaoPerfil());
                    textViewFuncao.setVisibility(View.VISIBLE);
                } else {
                    textViewFuncao.setVisibility(View.GONE);
                }

                TextView textViewEmpresaRazaoSocial = rlUsuario.findViewById(R.id.textViewEmpresaRazaoSocial);
                TextView textViewEmpresaCNPJ = rlUsuario.findViewById(R.id.textViewEmpresaCNPJ);

                // Se existe pelo menos uma empresa, exibe

                if (usuario.getEmpresas().size() > 0) {
                    textViewEmpresaRazaoSocial.setText(usuario.getEmpresas().get(0).getRazaoSocial());
                    textViewEmpresaCNPJ.setText(usuario.getEmpresas().get(0).getCnpj());
                } else {
                    textViewEmpresaRazaoSocial.setVisibility(View.GONE);
                    textViewEmpresaCNPJ.setVisibility(View.GONE);
                }

                // Tapping opens ActivityEditarUsuario, just as for cards built by the load, so an
                // edit here also ends in a full reload.
                rlUsuario.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), ActivityEditarUsuario.class);
                        intent.putExtra("idUsuarioEdicao", usuario.getId());
                        startActivityForResult(intent, Keys.EDITAR_USUARIO);
                    }
                });

                // Index 1 places the approved user directly under the header, at the top of the
                // list. The next reload rebuilds the order from the server's list.
                linearLayoutUsuariosAntigos.addView(rlUsuario, 1);
            }
        }
    }
}
