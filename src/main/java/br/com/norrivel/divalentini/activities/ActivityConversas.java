/*
 * Lists the user's conversations and opens the chat for the tapped one. onCreate sets up the
 * RecyclerView and starts CarregaConversasAsync. That task shows the spinner, fetches
 * conversations through MensagemDAO in the background, and then shows the list, an error text, or
 * the no-conversations text over an empty list. After each non-null result, unless onDestroy has
 * set breakMessageLoop, a Handler waits 3 seconds and runs RecarregaConversasAsync, which
 * refetches, rebuilds the adapter while keeping the scroll position, and reschedules itself.
 * Opening a chat here does not finish the activity, so polling keeps running behind the chat
 * screen.
 */
package br.com.norrivel.divalentini.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterConversas;
import br.com.norrivel.divalentini.dao.MensagemDAO;
import br.com.norrivel.divalentini.helper.Keys;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.Mensagem;
import br.com.norrivel.divalentini.model.Usuario;

import java.lang.ref.WeakReference;
import java.util.List;

public class ActivityConversas extends AppCompatActivity {

    private TextView textViewMensagem;
    private ProgressBar progressBarCarregando;
    private RecyclerView recyclerViewConversas;
    private RecyclerViewAdapterConversas adapterConversas;

    /**
     * Latest conversation list from the DAO; it is replaced on every load, and its size decides
     * whether the empty text shows.
     */
    private List<Mensagem> conversas;
    /**
     * Written only by onDestroy and checked after each finished load to decide whether another
     * refresh is posted.
     */
    private boolean breakMessageLoop = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversas);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        textViewMensagem = findViewById(R.id.textViewMensagem);
        progressBarCarregando = findViewById(R.id.progressBarCarregando);
        recyclerViewConversas = findViewById(R.id.recyclerViewConversas);
        // The view's size stays constant while adapters are swapped on each refresh.
        recyclerViewConversas.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewConversas.setLayoutManager(llm);
        DividerItemDecoration divider = new DividerItemDecoration(recyclerViewConversas.getContext(), DividerItemDecoration.VERTICAL);
        // A custom drawable replaces the default divider between rows.
        Drawable dDivider = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.shape_divider);
        divider.setDrawable(dDivider);
        recyclerViewConversas.addItemDecoration(divider);

        // First load; all later refreshes chain from its onPostExecute.
        new CarregaConversasAsync(this).execute();
    }


    /**
     * Only sets the flag. A refresh already posted still runs once, then stops at the check in its
     * onPostExecute.
     */
    @Override
    protected void onDestroy() {
        // Paro a "recursão" se ocorrer o onDestroy
        if (!this.breakMessageLoop) this.breakMessageLoop = true;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow finishes the screen; the superclass still receives the event.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Initial load with the spinner visible. A null result leaves the spinner showing and starts
     * no refresh chain.
     */
    private static class CarregaConversasAsync extends AsyncTask<Object, Void, Object> {

        /**
         * Weak so the task never keeps the activity alive; each callback rereads it and skips its
         * work when it is gone.
         */
        private final WeakReference<ActivityConversas> activity;

        CarregaConversasAsync(ActivityConversas context) {
            activity = new WeakReference<ActivityConversas>(context);
        }

        @Override
        protected void onPreExecute() {
            ActivityConversas activity = this.activity.get();
            if (activity != null) {
                activity.recyclerViewConversas.setVisibility(View.GONE);
                activity.textViewMensagem.setVisibility(View.GONE);
                activity.progressBarCarregando.setVisibility(View.VISIBLE);
            }

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object o) {
            final ActivityConversas activity = this.activity.get();
            if (activity != null) {
                if (o != null) {
                    TranslateMessage tm = (TranslateMessage) o;
                    // A positive code is treated as a failure, and its text replaces the spinner.
                    if (tm.getCodigo() > 0) {
                        activity.progressBarCarregando.setVisibility(View.GONE);
                        activity.textViewMensagem.setText(tm.getMensagem());
                        activity.textViewMensagem.setVisibility(View.VISIBLE);
                    } else {
                        // Otherwise the payload is cast to the conversation list and bound to a
                        // fresh adapter.
                        activity.conversas = (List<Mensagem>) tm.getObj();
                        activity.adapterConversas = new RecyclerViewAdapterConversas(activity.conversas, activity.getApplicationContext());
                        activity.adapterConversas.setOnItemClickListener(new RecyclerViewAdapterConversas.OnItemClickListener() {
                            @Override
                            public void onItemClick(int position, final Mensagem mensagem) {
                                if (position == 2) {
                                    Intent it = new Intent(activity.getApplicationContext(), ActivityContatosChat.class);
                                    activity.startActivity(it);
                                } else {
                                    // The current user id comes from the private "properties_keys"
                                    // preferences; when none is stored, -1 is compared instead.
                                    SharedPreferences preferences = activity.getSharedPreferences("properties_keys", Context.MODE_PRIVATE);
                                    int id_usuario_corrente = preferences.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1);
                                    Usuario usuario;
                                    // Picks the other party: if the current user received the
                                    // message, the chat is with its sender. Example: for current
                                    // user 7, a message from 3 to 7 yields 3, and a message from 7
                                    // to 3 yields the recipient, 3.
                                    if (mensagem.getDestinatario().getId() == id_usuario_corrente) {
                                        usuario = mensagem.getRemetente();
                                    } else {
                                        usuario = mensagem.getDestinatario();
                                    }
                                    // Same extras as the contacts screen: the other party's id,
                                    // plus the name and department or fixed fallback texts when
                                    // those are empty.
                                    Intent it = new Intent(activity.getApplicationContext(), ActivityFaleConosco.class);
                                    it.putExtra("id_usuario_destinatario", usuario.getId());
                                    it.putExtra("titulo", TextUtils.isEmpty(usuario.getNome()) ? activity.getText(R.string.nao_informado) : usuario.getNome());
                                    it.putExtra("subtitulo", TextUtils.isEmpty(usuario.getDepartamento()) ? activity.getText(R.string.assuntos_gerais) : usuario.getDepartamento());
                                    activity.startActivity(it);
                                }
                            }
                        });
                        // The list is made visible even when empty; in that case, the
                        // no-conversations text is shown alongside it.
                        activity.recyclerViewConversas.setAdapter(activity.adapterConversas);
                        activity.progressBarCarregando.setVisibility(View.GONE);
                        activity.recyclerViewConversas.setVisibility(View.VISIBLE);
                        if (activity.conversas.size() <= 0) {
                            activity.textViewMensagem.setText(R.string.nenhuma_conversa_encontrada);
                            activity.textViewMensagem.setVisibility(View.VISIBLE);
                        }
                    }

                    // Reached after both error and success, so a failed first load is retried 3
                    // seconds later by the refresh task. The Handler is bound to the main thread,
                    // where this callback runs, so execute() is called there as AsyncTask
                    // requires.
                    if (!activity.breakMessageLoop) {
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new RecarregaConversasAsync(activity).execute();
                            }
                        }, 3000); // 3 segundos de intervalo
                    }
                }
            }
            super.onPostExecute(o);
        }

        @Override
        protected Object doInBackground(Object... objects) {
            ActivityConversas activity = this.activity.get();
            // Runs on a worker thread and gives the DAO only the application context.
            if (activity != null) return MensagemDAO.getConversas(activity.getApplicationContext());
            else return null;
        }
    }

    /**
     * Refresh task: it refetches without the spinner and leaves the screen as it is on error. On
     * success, it replaces the adapter while keeping the scroll position, and it reschedules
     * itself while the flag stays false.
     */
    private static class RecarregaConversasAsync extends AsyncTask<Object, Void, Object> {

        private final WeakReference<ActivityConversas> activity;

        RecarregaConversasAsync(ActivityConversas context) {
            activity = new WeakReference<ActivityConversas>(context);
        }

        @Override
        protected void onPostExecute(Object o) {
            final ActivityConversas activity = this.activity.get();
            if (activity != null) {
                if (o != null) {
                    TranslateMessage tm = (TranslateMessage) o;
                    // On failure, the previous list and adapter are left exactly as they were.
                    if (tm.getCodigo() > 0) {
                        // Recebeu mensagem de erro durante o refresh, então vamos informar ao usuário (discreto!)
                        Toast.makeText(activity.getApplicationContext(), tm.getMensagem(), Toast.LENGTH_SHORT).show();
                    } else {
                        // The payload is cast as in the first load and gets a brand new adapter.
                        activity.conversas = (List<Mensagem>) tm.getObj();
                        activity.adapterConversas = new RecyclerViewAdapterConversas(activity.conversas, activity.getApplicationContext());
                        activity.adapterConversas.setOnItemClickListener(new RecyclerViewAdapterConversas.OnItemClickListener() {
                            @Override
                            public void onItemClick(int position, final Mensagem mensagem) {
                                if (position == 2) {
                                    Intent it = new Intent(activity.getApplicationContext(), ActivityContatosChat.class);
                                    activity.startActivity(it);
                                } else {
                                    SharedPreferences preferences = activity.getSharedPreferences("properties_keys", Context.MODE_PRIVATE);
                                    int id_usuario_corrente = preferences.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1);
                                    Usuario usuario;
                                    if (mensagem.getDestinatario().getId() == id_usuario_corrente) {
                                        usuario = mensagem.getRemetente();
                                    } else {
                                        usuario = mensagem.getDestinatario();
                                    }
                                    Intent it = new Intent(activity.getApplicationContext(), ActivityFaleConosco.class);
                                    it.putExtra("id_usuario_destinatario", usuario.getId());
                                    it.putExtra("titulo", TextUtils.isEmpty(usuario.getNome()) ? activity.getText(R.string.nao_informado) : usuario.getNome());
                                    it.putExtra("subtitulo", TextUtils.isEmpty(usuario.getDepartamento()) ? activity.getText(R.string.assuntos_gerais) : usuario.getDepartamento());
                                    activity.startActivity(it);
                                }
                            }
                        });
                        // Setting a new adapter would reset scrolling to the top. The layout
                        // manager state is captured first and restored right after, so a user
                        // reading the 15th conversation stays there across refreshes.
                        Parcelable estadoLista = activity.recyclerViewConversas.getLayoutManager().onSaveInstanceState();
                        activity.recyclerViewConversas.setAdapter(activity.adapterConversas);
                        activity.recyclerViewConversas.getLayoutManager().onRestoreInstanceState(estadoLista);
                        // The list shows again, and the empty message only when nothing came back,
                        // so conversations that arrive after an empty or failed first load appear.
                        activity.recyclerViewConversas.setVisibility(View.VISIBLE);
                        if (activity.conversas.size() <= 0) {
                            activity.textViewMensagem.setText(R.string.nenhuma_conversa_encontrada);
                            activity.textViewMensagem.setVisibility(View.VISIBLE);
                        } else {
                            activity.textViewMensagem.setVisibility(View.GONE);
                        }
                    }

                    // A null result skips this check and ends the chain; any other result posts
                    // the next refresh in 3 seconds.
                    if (!activity.breakMessageLoop) {
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new RecarregaConversasAsync(activity).execute();
                            }
                        }, 3000); // 3 segundos de intervalo
                    }
                }
            }
            super.onPostExecute(o);
        }

        @Override
        protected Object doInBackground(Object... objects) {
            ActivityConversas activity = this.activity.get();
            // If the activity was collected, null is returned, and onPostExecute then neither
            // updates the views nor schedules another refresh.
            if (activity != null) return MensagemDAO.getConversas(activity.getApplicationContext());
            else return null;
        }
    }

}
