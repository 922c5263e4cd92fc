/*
 * Shows the signed-in user's chat contacts and opens a conversation with the one tapped. onCreate
 * sets up the RecyclerView and starts CarregaContatosAsync. That task hides the list, shows the
 * spinner, fetches contacts through UsuarioDAO off the main thread, and then shows the list, an
 * error text or the no-contacts text. After each non-null result, unless breakMessageLoop is set,
 * a Handler waits 3 seconds and runs RecarregaContatosAsync, which fetches again and reschedules
 * itself the same way, so the screen polls until onDestroy sets the flag. Both tasks reach the
 * activity only through a WeakReference and write its views and fields directly.
 */
package br.com.norrivel.divalentini.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterContatosChat;
import br.com.norrivel.divalentini.dao.UsuarioDAO;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.Usuario;

import java.lang.ref.WeakReference;
import java.util.List;

public class ActivityContatosChat extends AppCompatActivity {

    private TextView textViewMensagem;
    private ProgressBar progressBarCarregando;
    private RecyclerView recyclerViewContatosChat;
    private RecyclerViewAdapterContatosChat adapterContatosChat;

    /**
     * Latest contact list returned by the DAO; it is replaced on every load and handed to a newly
     * built adapter each time.
     */
    private List<Usuario> contatos;
    /**
     * Written only by onDestroy and read after every finished load: while it is false, each load
     * schedules the next refresh, and once it is true the chain ends at the next load that
     * finishes.
     */
    private boolean breakMessageLoop = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contatos_chat);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        textViewMensagem = findViewById(R.id.textViewMensagem);
        progressBarCarregando = findViewById(R.id.progressBarCarregando);
        recyclerViewContatosChat = findViewById(R.id.recyclerViewContatosChat);
        // Item changes never resize the RecyclerView itself, so swapping adapters every few
        // seconds does not force a relayout of the whole screen.
        recyclerViewContatosChat.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewContatosChat.setLayoutManager(llm);
        DividerItemDecoration divider = new DividerItemDecoration(recyclerViewContatosChat.getContext(), DividerItemDecoration.VERTICAL);
        // A custom drawable replaces the default divider line drawn between contacts.
        Drawable dDivider = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.shape_divider);
        divider.setDrawable(dDivider);
        recyclerViewContatosChat.addItemDecoration(divider);

        // Starts the first load; every later refresh is chained from this task's onPostExecute
        // rather than started here.
        new CarregaContatosAsync(this).execute();
    }

    /**
     * Only raises the flag. A refresh already posted or running still completes, but its
     * onPostExecute then sees the flag and posts no further one.
     */
    @Override
    protected void onDestroy() {
        // Paro a "recursão" se ocorrer o onDestroy
        if (!this.breakMessageLoop) this.breakMessageLoop = true;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes this screen; the event still goes to the superclass, and its result
        // is returned.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Initial load with a spinner. A null result, as doInBackground returns when the activity is
     * already gone, leaves the views untouched and starts no refresh chain.
     */
    private static class CarregaContatosAsync extends AsyncTask<Object, Void, Object> {

        /**
         * Weak so a pending task does not keep a destroyed activity in memory; each callback
         * rereads it and skips its work when it has been collected.
         */
        private WeakReference<ActivityContatosChat> activity;

        CarregaContatosAsync(ActivityContatosChat context) {
            activity = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            ActivityContatosChat activity = this.activity.get();
            if (activity != null) {
                activity.recyclerViewContatosChat.setVisibility(View.GONE);
                activity.textViewMensagem.setVisibility(View.GONE);
                activity.progressBarCarregando.setVisibility(View.VISIBLE);
            }

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object o) {
            final ActivityContatosChat activity = this.activity.get();
            if (activity != null) {
                if (o != null) {
                    TranslateMessage tm = (TranslateMessage) o;
                    // A positive code is treated as a failure: the spinner gives way to the
                    // returned text, and the list stays hidden.
                    if (tm.getCodigo() > 0) {
                        activity.progressBarCarregando.setVisibility(View.GONE);
                        activity.textViewMensagem.setText(tm.getMensagem());
                        activity.textViewMensagem.setVisibility(View.VISIBLE);
                    } else {
                        // Otherwise the payload is cast to the contact list; with zero contacts,
                        // the no-contacts text is shown in place of the list.
                        activity.contatos = (List<Usuario>) tm.getObj();
                        if (activity.contatos.size() > 0) {
                            activity.adapterContatosChat = new RecyclerViewAdapterContatosChat(activity.contatos, activity.getApplicationContext());
                            activity.adapterContatosChat.setOnItemClickListener(new RecyclerViewAdapterContatosChat.OnItemClickListener() {
                                @Override
                                public void onItemClick(final Usuario usuario) {
                                    Intent it = new Intent(activity.getApplicationContext(), ActivityFaleConosco.class);
                                    it.putExtra("id_usuario_destinatario", usuario.getId());
                                    it.putExtra("titulo", TextUtils.isEmpty(usuario.getNome()) ? activity.getText(R.string.nao_informado) : usuario.getNome());
                                    it.putExtra("subtitulo", TextUtils.isEmpty(usuario.getDepartamento()) ? activity.getText(R.string.assuntos_gerais) : usuario.getDepartamento());
                                    activity.startActivity(it);
                                    activity.finish();
                                }
                            });
                            activity.recyclerViewContatosChat.setAdapter(activity.adapterContatosChat);
                            activity.progressBarCarregando.setVisibility(View.GONE);
                            activity.recyclerViewContatosChat.setVisibility(View.VISIBLE);
                        } else {
                            activity.progressBarCarregando.setVisibility(View.GONE);
                            activity.textViewMensagem.setText(activity.getText(R.string.nenhum_contato_encontrado));
                            activity.textViewMensagem.setVisibility(View.VISIBLE);
                        }
                    }

                    // Reached after both success and failure, so a failed first load is retried by
                    // the refresh task 3 seconds later. The Handler is created here on the main
                    // thread, where onPostExecute runs, so the delayed execute() also runs there
                    // as AsyncTask requires.
                    if (!activity.breakMessageLoop) {
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new RecarregaContatosAsync(activity).execute();
                            }
                        }, 3000); // 3 segundos de intervalo
                    }
                }
            }
            super.onPostExecute(o);
        }

        @Override
        protected Object doInBackground(Object... objects) {
            ActivityContatosChat activity = this.activity.get();
            // Runs off the main thread; only the application context is handed to the DAO, so the
            // activity is not needed during the fetch.
            if (activity != null) return UsuarioDAO.getContatosUsuario(activity.getApplicationContext());
            else return null;
        }
    }

    /**
     * Refresh task: the same fetch as the first load but with no spinner. It keeps the current
     * list on error, preserves the scroll position on success, and reschedules itself while the
     * flag stays false.
     */
    private static class RecarregaContatosAsync extends AsyncTask<Object, Void, Object> {

        private WeakReference<ActivityContatosChat> activity;

        RecarregaContatosAsync(ActivityContatosChat context) {
            activity = new WeakReference<>(context);
        }

        @Override
        protected void onPostExecute(Object o) {
            final ActivityContatosChat context = this.activity.get();
            if (context != null) {
                if (o != null) {
                    TranslateMessage tm = (TranslateMessage) o;
                    if (tm.getCodigo() > 0) {
                        // Recebeu mensagem de erro durante o refresh, então vamos informar ao usuário (discreto!)
                        Toast.makeText(context.getApplicationContext(), tm.getMensagem(), Toast.LENGTH_SHORT).show();
                    } else {
                        context.contatos = (List<Usuario>) tm.getObj();
                        // The click listener below repeats the one in the initial load, so a
                        // change to what a tap does must be made in both places.
                        if (context.contatos.size() > 0) {
                            context.adapterContatosChat = new RecyclerViewAdapterContatosChat(context.contatos, context.getApplicationContext());
                            context.adapterContatosChat.setOnItemClickListener(new RecyclerViewAdapterContatosChat.OnItemClickListener() {
                                @Override
                                public void onItemClick(final Usuario usuario) {
                                    Intent it = new Intent(context.getApplicationContext(), ActivityFaleConosco.class);
                                    it.putExtra("id_usuario_destinatario", usuario.getId());
                                    it.putExtra("titulo", TextUtils.isEmpty(usuario.getNome()) ? context.getText(R.string.nao_informado) : usuario.getNome());
                                    it.putExtra("subtitulo", TextUtils.isEmpty(usuario.getDepartamento()) ? context.getText(R.string.assuntos_gerais) : usuario.getDepartamento());
                                    context.startActivity(it);
                                    context.finish();
                                }
                            });
                            // A new adapter is set on every refresh, which would jump back to the
                            // top. Saving the layout manager state before setAdapter and restoring
                            // it after keeps, for example, a list scrolled to its 20th contact at
                            // that contact.
                            Parcelable estadoLista = context.recyclerViewContatosChat.getLayoutManager().onSaveInstanceState();
                            context.recyclerViewContatosChat.setAdapter(context.adapterContatosChat);
                            context.recyclerViewContatosChat.getLayoutManager().onRestoreInstanceState(estadoLista);
                            // Hides a message left by an earlier failed or empty load; the spinner
                            // needs no change because the first load already hid it.
                            context.textViewMensagem.setVisibility(View.GONE);
                            context.recyclerViewContatosChat.setVisibility(View.VISIBLE);
                        } else {
                            // When a refresh returns no contacts, the list is hidden and the
                            // no-contacts text is shown, even if the previous refresh had entries.
                            context.recyclerViewContatosChat.setVisibility(View.GONE);
                            context.textViewMensagem.setText(context.getText(R.string.nenhum_contato_encontrado));
                            context.textViewMensagem.setVisibility(View.VISIBLE);
                        }
                    }

                    // Same 3-second rescheduling as in the first load; a null result breaks the
                    // chain because this check sits inside the non-null branch.
                    if (!context.breakMessageLoop) {
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new RecarregaContatosAsync(context).execute();
                            }
                        }, 3000); // 3 segundos de intervalo
                    }

                }
            }
            super.onPostExecute(o);
        }

        @Override
        protected Object doInBackground(Object... objects) {
            ActivityContatosChat context = this.activity.get();
            // Reads the activity again on the worker thread; if it has been collected, null is
            // returned and onPostExecute does nothing.
            if (context != null) return UsuarioDAO.getContatosUsuario(context.getApplicationContext());
            else return null;
        }
    }
}
