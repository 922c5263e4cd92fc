/*
 * Runs a one-to-one chat screen: onCreate wires the views and starts a first load with cursor -1.
 * That load fills the list and then re-queries every 3 seconds with ultimaMensagemRecebida, until
 * onDestroy sets breakLoopMensagens. Scrolling to the top pages in older messages, scrolling to
 * the bottom marks the pending unread ids as read, and the send button posts the typed text. The
 * tasks share the fields on the main thread: carregando keeps the scroll handler from starting
 * overlapping page or read requests, and mensagensNaoLidas collects the unread ids from every
 * successful load.
 */
package br.com.norrivel.divalentini.activities;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterFaleConosco;
import br.com.norrivel.divalentini.dao.MensagemDAO;
import br.com.norrivel.divalentini.helper.Keys;
import br.com.norrivel.divalentini.helper.StringUtils;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.Mensagem;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Chat screen with one recipient. filaDeMensagens runs oldest to newest: index 0 is the cursor for
 * older pages; the 3-second poll keeps its own cursor, the newest id it has received.
 */
public class ActivityFaleConosco extends AppCompatActivity {
    /**
     * Set only in onDestroy; it is checked before a poll is scheduled and again when the delayed
     * poll fires, which ends the 3-second cycle.
     */
    private boolean breakLoopMensagens = false;
    /**
     * Set once an older-page request returns no messages; after that, reaching the top starts no
     * more requests, and it is never reset.
     */
    private boolean maxMsgCarregadas = false;
    /**
     * True while a load or read-marking task is running; the scroll handler starts no older-page
     * or read task while it is set.
     */
    private boolean carregando = false;
    /**
     * The poll cursor: -1 until the first load, then the newest id placed in the list, and
     * afterwards the highest id any poll has returned.
     */
    private int ultimaMensagemRecebida = -1;
    private int idUsuarioDestinatario;
    private List<Mensagem> filaDeMensagens;
    /**
     * Null until the first successful load, which both sets it and starts marking those ids read;
     * later loads only append to it.
     */
    private List<Integer> mensagensNaoLidas;

    private EditText editTextMensagem;
    private ImageButton btnEnviar;
    private MenuItem btnStatus;

    private RecyclerView recyclerViewMensagens;
    private RecyclerViewAdapterFaleConosco adapterFaleConosco;
    private ProgressBar progressBarFaleConosco;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fale_conosco);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        editTextMensagem = (EditText) findViewById(R.id.editTextMensagem);
        btnEnviar = (ImageButton) findViewById(R.id.btnEnviar);
        recyclerViewMensagens = (RecyclerView) findViewById(R.id.recyclerViewMensagens);
        progressBarFaleConosco = (ProgressBar) findViewById(R.id.progressBarFaleConosco);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());

        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        // Stacking from the end keeps a short conversation at the bottom of the screen, next to
        // the input field.
        linearLayoutManager.setStackFromEnd(true);
        recyclerViewMensagens.setLayoutManager(linearLayoutManager);

        recyclerViewMensagens.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // When row 0 is fully visible and more history may exist, an older page is
                // requested; otherwise the else branch checks whether the newest row is fully
                // visible, so a top position that fails the page conditions can still mark reads.
                int firstCompletelyItem = linearLayoutManager.findFirstCompletelyVisibleItemPosition();

                // Topo da lista: carrega mensagens anteriores; fim da lista: marca as não lidas como lidas
                if (firstCompletelyItem == 0 && !maxMsgCarregadas && !carregando) {
                    // The argument is not read: the task takes its cursor from the first loaded
                    // message.
                    new CarregaMensagensAnterioresAsync().execute(0);
                } else {
                    if (filaDeMensagens != null && mensagensNaoLidas != null) {
                        int lastCompletelyItem = linearLayoutManager.findLastCompletelyVisibleItemPosition();

                        // Reads are marked only when the last row, the newest message, is fully on
                        // screen.
                        if (lastCompletelyItem == (filaDeMensagens.size() - 1)) {
                            if (!carregando && mensagensNaoLidas.size() > 0) {
                                new LeMensagensAsync().execute(0);
                            }
                        }
                    }
                }
            }
        });
        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a zero-length text is skipped; text made only of spaces is sent.
                if(!TextUtils.isEmpty(editTextMensagem.getText().toString())){
                    new EnviaMensagenAsync().execute(editTextMensagem.getText().toString());
                }
            }
        });
        editTextMensagem.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Any focus change scrolls to the newest message; before the first load there is
                // no list yet, so nothing is done.
                if(null != filaDeMensagens){
                    if(filaDeMensagens.size() > 0){
                        recyclerViewMensagens.scrollToPosition(filaDeMensagens.size() - 1);
                    }
                }
            }
        });
        // With no subtitle only the title is set; with both present both are set; a subtitle
        // without a title leaves the bar unchanged.
        if (getIntent().hasExtra("titulo") || getIntent().hasExtra("subtitulo")) {
            String titulo = getIntent().getStringExtra("titulo");
            String subtitulo = getIntent().getStringExtra("subtitulo");

            if (TextUtils.isEmpty(subtitulo)) {
                actionBarSetup(StringUtils.INSTANCE.capitalizaPalavras(titulo));
            } else if (!TextUtils.isEmpty(titulo)) {
                actionBarSetup(StringUtils.INSTANCE.capitalizaPalavras(titulo), StringUtils.INSTANCE.capitalizaPalavras(subtitulo));
            }
        }
        // Falls back to -1 when the extra is missing.
        idUsuarioDestinatario = getIntent().getIntExtra("id_usuario_destinatario", -1);

        // -1 marks the first load; the last argument true selects newer messages, while the
        // older-page task passes false.
        new CarregaMensagensAsync().execute(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_fale_conosco, menu);

        // btnStatus stays null until the menu exists, so a load that finishes earlier skips the
        // status icon.
        btnStatus = menu.findItem(R.id.btn_status_usuario);
        return super.onCreateOptionsMenu(menu);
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

    @Override
    protected void onDestroy() {
        // Stops scheduling further polls; a task already running still reaches its onPostExecute.
        breakLoopMensagens = true;
        super.onDestroy();
    }

    /**
     * Sends one message; on failure it shows the error and restores the text, and on success it
     * appends the returned message.
     */
    private class EnviaMensagenAsync extends AsyncTask<String, Void, String>{
        private TranslateMessage tm;
        private String textoEnviado;

        @Override
        protected String doInBackground(String... strings) {
            MensagemDAO mensagemDAO = new MensagemDAO();
            SharedPreferences prefs = getSharedPreferences("properties_keys", MODE_PRIVATE);
            String textoMensagem = strings[0];
            // The signed-in user's id from the private preferences, or -1 if none is stored.
            int idUsuario = prefs.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1);

            // tm is written on the background thread and read in onPostExecute, which AsyncTask
            // runs after doInBackground returns.
            tm = mensagemDAO.enviaMensagem(getApplicationContext(), idUsuario, idUsuarioDestinatario, textoMensagem);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarFaleConosco.setVisibility(View.VISIBLE);
            // The field is cleared before the result is known; a failed send puts the text back.
            textoEnviado = editTextMensagem.getText().toString();
            editTextMensagem.setText("");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            progressBarFaleConosco.setVisibility(View.GONE);

            // A positive code is an error; any other code takes the success branch.
            if (tm.getCodigo() > 0) {
                Snackbar.make(recyclerViewMensagens, tm.getMensagem(), Snackbar.LENGTH_SHORT).show();
                // The sent text comes back only if the user has not typed something new while the
                // request ran.
                if (TextUtils.isEmpty(editTextMensagem.getText())) {
                    editTextMensagem.setText(textoEnviado);
                }
                if (!TextUtils.isEmpty(tm.getMensagemDesenvolvedor())) {
                    Log.e("[ERRO]", tm.getMensagemDesenvolvedor());
                }
            } else {
                // Appended at the end unless already loaded; the poll cursor is not moved, so
                // messages received meanwhile are still fetched.
                Mensagem mensagemEnviada = (Mensagem) tm.getObj();
                // The reply carries no date: the sending time, written as the service writes data_insercao.
                mensagemEnviada.setEnvio(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
                // A poll that ran between sending and the reply may already have added this id.
                // Before the first load the list is null, so the message is not added here and
                // arrives with that load.
                if (filaDeMensagens != null && !contemMensagem(mensagemEnviada.getId())) {
                    filaDeMensagens.add(mensagemEnviada);
                    adapterFaleConosco.notifyItemInserted(filaDeMensagens.size() - 1);
                    recyclerViewMensagens.scrollToPosition(filaDeMensagens.size() - 1);
                }
            }
        }
    }
    /**
     * Sends the pending unread ids so the service marks them read.
     */
    private class LeMensagensAsync extends AsyncTask<Integer, Void, String>{
        private int idUsuario;
        private List<Integer> idsEnviados;
        private TranslateMessage tm;

        @Override
        protected String doInBackground(Integer... integers) {
            SharedPreferences prefs = getSharedPreferences("properties_keys", MODE_PRIVATE);
            MensagemDAO mensagemDAO = new MensagemDAO();

            // The id is read on the background thread and used as the reading user for the
            // request.
            idUsuario = prefs.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1);

            // Copied into an int array for the DAO call from the snapshot taken on the main
            // thread.
            int[] mensagensNaoLidasArr = new int[idsEnviados.size()];

            for(int x = 0; x < idsEnviados.size(); x++){
                mensagensNaoLidasArr[x] = idsEnviados.get(x);
            }

            tm = mensagemDAO.leMensagens(getApplicationContext(), idUsuario, mensagensNaoLidasArr);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            carregando = true;
            // The snapshot is taken on the main thread, so ids a poll appends during the request
            // are neither sent nor removed afterwards.
            idsEnviados = new ArrayList<>(mensagensNaoLidas);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            carregando = false;
            if (tm.getCodigo() == 0) {
                // The sent ids are removed only on success, so a failed request leaves them to be
                // sent by a later scroll to the bottom; ids added meanwhile stay.
                mensagensNaoLidas.removeAll(idsEnviados);
            } else {
                if (!TextUtils.isEmpty(tm.getMensagemDesenvolvedor())) {
                    Log.e("[ERRO]", tm.getMensagemDesenvolvedor());
                }
            }
        }
    }
    /**
     * Serves both the first load and every later poll; which one it is follows from whether
     * filaDeMensagens is still null.
     */
    private class CarregaMensagensAsync extends AsyncTask<Integer, Void, String>{
        private int idUsuario;
        private TranslateMessage tm;

        @Override
        protected String doInBackground(Integer... integers) {
            SharedPreferences prefs = getSharedPreferences("properties_keys", MODE_PRIVATE);
            idUsuario = prefs.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1);
            // -1 on the first load, otherwise the poll cursor read when the delayed runnable
            // fired.
            int ultimaMensagemCarregada = integers[0];

            tm = MensagemDAO.getMensagens(getApplicationContext(), idUsuario, idUsuarioDestinatario, ultimaMensagemCarregada, true);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            carregando = true;

            // The spinner shows only for the first load, so the 3-second polls do not flash it.
            if(null == filaDeMensagens){
                progressBarFaleConosco.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressBarFaleConosco.setVisibility(View.GONE);

            if (tm.getCodigo() > 0) {
                Snackbar.make(recyclerViewMensagens, tm.getMensagem(), Snackbar.LENGTH_SHORT).show();
                if (!TextUtils.isEmpty(tm.getMensagemDesenvolvedor())) {
                    Log.e("[ERRO]", tm.getMensagemDesenvolvedor());
                }
                // The next poll is still scheduled, so an error response does not end the 3-second
                // cycle.
                carregando = false;
                if (!breakLoopMensagens) {
                    agendaProximaCarga();
                }
            } else {
                // The result holds the messages at param 0, the unread ids at param 1 and the
                // recipient's online flag at param 2.
                ArrayList<Mensagem> mensagensTemp = (ArrayList<Mensagem>) tm.getParam(0);
                boolean statusUsuarioDestinatario = (boolean) tm.getParam(2);

                // On the first successful load the unread ids are marked read at once, without
                // waiting for a scroll.
                if(null == mensagensNaoLidas){
                    mensagensNaoLidas = (ArrayList<Integer>) tm.getParam(1);
                    new LeMensagensAsync().execute();
                }else{
                    ArrayList<Integer> mensagensNaoLidasTemp = (ArrayList<Integer>) tm.getParam(1);
                    mensagensNaoLidas.addAll(mensagensNaoLidasTemp);
                }

                if(btnStatus != null) {
                    btnStatus.setIcon(AppCompatResources.getDrawable(getApplicationContext(), statusUsuarioDestinatario ? R.drawable.ic_round_online_24dp : R.drawable.ic_round_offline_24dp));
                }

                // Busca novas mensagens a cada 3 segundos enquanto a tela estiver ativa
                if(null == filaDeMensagens && !breakLoopMensagens){
                    filaDeMensagens = mensagensTemp;
                    Collections.reverse(filaDeMensagens);
                    ultimaMensagemRecebida = filaDeMensagens.size() > 0 ? filaDeMensagens.get(filaDeMensagens.size() - 1).getId() : -1;
                    adapterFaleConosco = new RecyclerViewAdapterFaleConosco(filaDeMensagens, idUsuario, getApplicationContext());
                    recyclerViewMensagens.setAdapter(adapterFaleConosco);
                    carregando = false;
                    // The runnable reads ultimaMensagemRecebida when it fires, so it uses the
                    // cursor as it stands after 3 seconds.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new CarregaMensagensAsync().execute(ultimaMensagemRecebida);
                        }
                    }, 3000);
                }else{
                    if(!breakLoopMensagens) {
                        for (int x = 0; x < mensagensTemp.size(); x++) {
                            Mensagem mensagem = mensagensTemp.get(x);
                            // The cursor advances even for ids that are skipped below: with cursor
                            // 9 and a batch [10, 12, 11], the next poll asks after 12.
                            if (mensagem.getId() > ultimaMensagemRecebida) {
                                ultimaMensagemRecebida = mensagem.getId();
                            }
                            // Skips ids already shown, such as a message this screen just sent.
                            if (contemMensagem(mensagem.getId())) {
                                continue;
                            }
                            filaDeMensagens.add(mensagem);
                            adapterFaleConosco.notifyItemInserted(filaDeMensagens.size() - 1);
                            recyclerViewMensagens.scrollToPosition(filaDeMensagens.size() - 1);
                        }
                        carregando = false;
                        agendaProximaCarga();
                    }
                }
            }
        }

        /**
         * Posts from the main thread, so the new AsyncTask is also started there; the flag is
         * checked again when the 3 seconds pass, so closing the screen during the delay starts no
         * poll.
         */
        private void agendaProximaCarga() {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!breakLoopMensagens) {
                        new CarregaMensagensAsync().execute(ultimaMensagemRecebida);
                    }
                }
            }, 3000);
        }
    }
    /**
     * Loads the page of messages older than the first loaded one and inserts it above the current
     * list.
     */
    private class CarregaMensagensAnterioresAsync extends AsyncTask<Integer, Void, String>{
        private int idUsuario;
        private TranslateMessage tm;

        @Override
        protected String doInBackground(Integer... integers) {
            SharedPreferences prefs = getSharedPreferences("properties_keys", MODE_PRIVATE);
            idUsuario = prefs.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1);
            // The cursor is the oldest loaded id; the scroll handler starts this task only once
            // row 0 exists, so the list is not empty here.
            int primeiraMensagemCarregada = filaDeMensagens.get(0).getId();

            tm = MensagemDAO.getMensagens(getApplicationContext(), idUsuario, idUsuarioDestinatario, primeiraMensagemCarregada, false);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarFaleConosco.setVisibility(View.VISIBLE);
            carregando = true;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressBarFaleConosco.setVisibility(View.GONE);
            if (tm.getCodigo() > 0) {
                carregando = false;
                Snackbar.make(recyclerViewMensagens, tm.getMensagem(), Snackbar.LENGTH_SHORT).show();
                if (!TextUtils.isEmpty(tm.getMensagemDesenvolvedor())) {
                    Log.e("[ERRO]", tm.getMensagemDesenvolvedor());
                }
            } else {
                ArrayList<Mensagem> mensagens = (ArrayList<Mensagem>) tm.getParam(0);
                boolean statusUsuarioDestinatario = (boolean) tm.getParam(2);

                // An empty page means the history is exhausted, which turns off further older-page
                // requests.
                if(mensagens.size() > 0){
                    if(null == mensagensNaoLidas){
                        mensagensNaoLidas = (ArrayList<Integer>) tm.getParam(1);
                    }else{
                        ArrayList<Integer> mensagensNaoLidasTemp = (ArrayList<Integer>) tm.getParam(1);
                        mensagensNaoLidas.addAll(mensagensNaoLidasTemp);
                    }

                    // Each message goes in at index 0 in the order received, so a newest-first
                    // page ends up oldest-first: [7, 8, 9] with page [6, 5, 4] becomes [4, 5, 6,
                    // 7, 8, 9].
                    for(int x = 0; x < mensagens.size(); x++) {
                        filaDeMensagens.add(0, mensagens.get(x));
                        adapterFaleConosco.notifyItemInserted(0);
                    }
                    // Scrolls near the last inserted row instead of jumping to the top: a page of
                    // 5 scrolls to position 3, and a page of 1 or 2 to position 0 or 1.
                    if(mensagens.size() > 2) {
                        recyclerViewMensagens.smoothScrollToPosition(mensagens.size() - 2);
                    } else{
                        recyclerViewMensagens.smoothScrollToPosition(mensagens.size() - 1);
                    }
                } else{
                    maxMsgCarregadas = true;
                }

                if(btnStatus != null) {
                    btnStatus.setIcon(AppCompatResources.getDrawable(getApplicationContext(), statusUsuarioDestinatario ? R.drawable.ic_round_online_24dp : R.drawable.ic_round_offline_24dp));
                }
                // Cleared only after the list and icon are updated, so the scroll events caused by
                // the insertions start no overlapping request.
                carregando = false;
            }
        }
    }

    /**
     * A linear scan of the loaded messages by id; callers make sure filaDeMensagens is not null.
     */
    private boolean contemMensagem(int id) {
        for (Mensagem m : filaDeMensagens) {
            if (m.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any exception from the action bar, such as none being present, is printed and the title is
     * left as it was.
     */
    private void actionBarSetup(String titulo, String subtitulo) {
        try {
            getSupportActionBar().setTitle(titulo);
            getSupportActionBar().setSubtitle(subtitulo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Title-only form, used when the intent gives no subtitle; exceptions are handled the same
     * way.
     */
    private void actionBarSetup(String titulo) {
        try {
            getSupportActionBar().setTitle(titulo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
