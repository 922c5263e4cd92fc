/*
 * Tests the chat screen between users 1 and 5 as the logged-in store owner. Rows are inserted
 * straight into the server's conversation data through the mensagem helper before the screen
 * opens. The tests check that a received message is shown and gets a read time, and that a sent
 * message appears and is stored. They also check that scrolling to the top loads the older page,
 * and that a message sent after a failed first load shows up on a later poll. The first test's
 * wait only ends if the inserted object itself gets a read time.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityFaleConoscoTest {

    /**
     * Runs after every test, passed or failed, so Servidor.para is called once per test.
     */
    @After
    public void para() {
        Servidor.para();
    }

    /**
     * Builds a conversations row with the next free id_mensagem, sender de, recipient para and a
     * fixed insertion time. An empty leitura is the unread state that the first test waits to see
     * filled.
     */
    private static JSONObject mensagem(Servidor s, int de, int para, String texto, String leitura) throws Exception {
        JSONObject m = new JSONObject().put("id_mensagem", s.dados.proximoId("conversas", "id_mensagem")).put("id_remetente", de)
                .put("id_destinatario", para).put("mensagem", texto).put("data_insercao", "2026-12-16 10:00:00").put("data_leitura", leitura);
        s.dados.insere("conversas", m);
        return m;
    }

    @Test
    public void chatShowsMarksReadAndSends() throws Exception {
        Servidor s = Sessao.loga("lojista", "loja123");
        mensagem(s, 1, 5, "Obrigada pelo catálogo!", "2026-12-16 09:00:00");
        JSONObject recebida = mensagem(s, 5, 1, "Chegou a coleção nova, posso passar amanhã?", "");
        // as ActivityConversas opens the chat with the representative
        ActivityFaleConosco a = Sessao.abre(ActivityFaleConosco.class, new Intent(Sessao.contexto(), ActivityFaleConosco.class)
                .putExtra("id_usuario_destinatario", 5).putExtra("titulo", "Fábio Lima").putExtra("subtitulo", "Representante"));
        RecyclerView rv = a.findViewById(R.id.recyclerViewMensagens);
        // The wait needs both an adapter on the list and a read time on the received message,
        // meaning the screen has loaded and marked it as read.
        Sessao.espera(() -> rv.getAdapter() != null && !recebida.optString("data_leitura").isEmpty());
        // the representative is online
        assertEquals(R.drawable.ic_round_online_24dp,
                shadowOf(shadowOf(a).getOptionsMenu().findItem(R.id.btn_status_usuario).getIcon()).getCreatedFromResId());

        // linha looks up the row whose message text matches; its timestamp must be shown exactly
        // as stored.
        View linha = ActivitySelecaoUsuarioAdmTest.linha(rv, R.id.textViewMensagem, "Chegou a coleção nova, posso passar amanhã?");
        assertEquals("2026-12-16 10:00:00", ((TextView) linha.findViewById(R.id.textViewDataHora)).getText().toString());

        // Counts the rows first so the wait below ends on exactly one new row.
        int antes = rv.getAdapter().getItemCount();
        ((EditText) a.findViewById(R.id.editTextMensagem)).setText("Pode sim, às 10h.");
        a.findViewById(R.id.btnEnviar).performClick();
        Sessao.espera(() -> rv.getAdapter().getItemCount() == antes + 1);

        View enviada = ActivitySelecaoUsuarioAdmTest.linha(rv, R.id.textViewMensagem, "Pode sim, às 10h.");
        assertFalse(((TextView) enviada.findViewById(R.id.textViewDataHora)).getText().toString().isEmpty());
        // Also checks the stored row, matching the same text addressed to user 5.
        assertFalse(s.dados.filtra("conversas", m -> "Pode sim, às 10h.".equals(m.optString("mensagem")) && m.optInt("id_destinatario") == 5).isEmpty());
    }

    @Test
    public void reachingTheTopLoadsTheOlderPage() throws Exception {
        Servidor s = Sessao.loga("lojista", "loja123");
        // Inserts 22 messages from user 5, more than the 20 that the first load shows, so 2 are
        // left for the older page.
        for (int i = 1; i <= 22; i++) {
            mensagem(s, 5, 1, "Mensagem " + i, "2026-12-16 11:00:00");
        }
        // 5 is prime, so the product of sender and recipient equals 5 only for the pairs 1 to 5
        // and 5 to 1. This selects both directions of this conversation and nothing else.
        java.util.List<JSONObject> conversa = s.dados.filtra("conversas", m -> m.optInt("id_remetente") * m.optInt("id_destinatario") == 5);
        ActivityFaleConosco a = Robolectric.buildActivity(ActivityFaleConosco.class, new Intent(Sessao.contexto(), ActivityFaleConosco.class)
                .putExtra("id_usuario_destinatario", 5)).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerViewMensagens);
        Sessao.espera(() -> rv.getAdapter() != null);
        // The first load shows 20 rows.
        assertEquals(20, rv.getAdapter().getItemCount());

        // the list opens at its newest message; the user drags it down to the top
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 600);
        rv.scrollBy(0, -100000);
        // Reaching the top must grow the list to every row of the conversation.
        Sessao.espera(() -> rv.getAdapter().getItemCount() == conversa.size());
        // Laid out again at 8000 high so that position 0 has a bound view holder to read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 8000);
        // The first row of the filtered server data must sit at adapter position 0.
        assertEquals(conversa.get(0).optString("mensagem"),
                ((TextView) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textViewMensagem)).getText().toString());
    }

    @Test
    public void aMessageSentAfterAFailedFirstLoadShowsOnTheNextPoll() throws Exception {
        Servidor s = Sessao.loga("lojista", "loja123");
        // the first load meets a brief failure of the service; the requests after it get through
        Servidor.Endpoint mensagens = s.endpoint("mensagens");
        s.registra("mensagens", req -> {
            s.registra("mensagens", mensagens);
            return Servidor.erro(2, "Serviço indisponível.");
        });
        ActivityFaleConosco a = Robolectric.buildActivity(ActivityFaleConosco.class, new Intent(Sessao.contexto(), ActivityFaleConosco.class)
                .putExtra("id_usuario_destinatario", 5)).setup().get();
        // The progress bar turns GONE when the failed first load has ended; the message is sent
        // only after that.
        Sessao.espera(() -> a.findViewById(R.id.progressBarFaleConosco).getVisibility() == View.GONE);

        ((EditText) a.findViewById(R.id.editTextMensagem)).setText("Bom dia, Fábio!");
        a.findViewById(R.id.btnEnviar).performClick();
        // Waits until the server holds the sent text, then counts the stored rows between users 1
        // and 5.
        Sessao.espera(() -> !s.dados.filtra("conversas", m -> "Bom dia, Fábio!".equals(m.optString("mensagem"))).isEmpty());
        int qtdMensagens = s.dados.filtra("conversas", m -> m.optInt("id_remetente") * m.optInt("id_destinatario") == 5).size();
        RecyclerView rv = a.findViewById(R.id.recyclerViewMensagens);
        // Each pass advances the main looper by one virtual second so that timed work on it can
        // run; the wait ends when the list holds every stored row.
        Sessao.espera(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return rv.getAdapter() != null && rv.getAdapter().getItemCount() == qtdMensagens;
        });
        // The sent message must be found among the rows.
        ActivitySelecaoUsuarioAdmTest.linha(rv, R.id.textViewMensagem, "Bom dia, Fábio!");
    }
}
