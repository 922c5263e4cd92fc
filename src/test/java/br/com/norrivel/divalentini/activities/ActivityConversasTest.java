/*
 * Checks ActivityConversas. As the store user, the list shows a header row and the conversations;
 * tapping one opens ActivityFaleConosco for that partner, and the header's button opens
 * ActivityContatosChat. As the seller with no conversations, an empty-state message shows, and a
 * row added later to the stub's conversas table appears once the looper runs the next refresh.
 * lista lays the list out so rows exist as children, and texto reads one TextView of a row.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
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
public class ActivityConversasTest {

    @After
    public void para() {
        Servidor.para();
    }

    /**
     * Measures and lays the list out at 1080 by 4000, so its rows are bound as child views before
     * getChildAt is used.
     */
    private static RecyclerView lista(ActivityConversas a) {
        RecyclerView rv = a.findViewById(R.id.recyclerViewConversas);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    private static String texto(View linha, int id) {
        return ((TextView) linha.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheConversationsAndOpensOne() throws Exception {
        Sessao.loga("lojista", "loja123");
        ActivityConversas a = Robolectric.buildActivity(ActivityConversas.class).setup().get();
        Sessao.espera(() -> a.findViewById(R.id.recyclerViewConversas).getVisibility() == View.VISIBLE);

        RecyclerView rv = lista(a);
        assertEquals(3, rv.getAdapter().getItemCount());
        // Child 0 is the header holding the contacts button, so the first conversation is child 1.
        // The three items are that header and two conversations.
        View primeira = rv.getChildAt(1);
        assertEquals("Gustavo Nery", texto(primeira, R.id.textViewTitulo));
        assertEquals("Seu pedido foi liberado.", texto(primeira, R.id.textViewUltimaMsg));
        assertEquals("1", texto(primeira, R.id.textViewQtdMsg));

        primeira.performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityFaleConosco.class.getName(), chat.getComponent().getClassName());
        // The chat is addressed by the partner's user id, 6, and titled with the partner's name
        // from the row.
        assertEquals(6, chat.getIntExtra("id_usuario_destinatario", -1));
        assertEquals("Gustavo Nery", chat.getCharSequenceExtra("titulo").toString());

        rv.getChildAt(0).findViewById(R.id.btnAbrirContatosChat).performClick();
        // The header row's button starts the contact picker instead of a chat.
        assertEquals(ActivityContatosChat.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aConversationThatArrivesLaterShowsOnTheNextRefresh() throws Exception {
        // The seller starts with no conversations, so the empty-state text takes the list's place.
        Servidor s = Sessao.loga("vendedor", "vend123");
        ActivityConversas a = Robolectric.buildActivity(ActivityConversas.class).setup().get();
        TextView mensagem = a.findViewById(R.id.textViewMensagem);
        Sessao.espera(() -> mensagem.getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.nenhuma_conversa_encontrada), mensagem.getText().toString());

        // A message from user 1 to user 2, with an empty data_leitura, is inserted straight into
        // the stub's data while the screen is open.
        s.dados.insere("conversas", new JSONObject().put("id_mensagem", 90).put("id_remetente", 1).put("id_destinatario", 2)
                .put("mensagem", "Bruno, confira o estoque.").put("data_insercao", "2026-12-17 08:00:00").put("data_leitura", ""));
        // Advances the main looper's clock three seconds, running tasks posted with delays up to
        // then. Without this, a refresh scheduled on that looper would not run in the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Sessao.espera(() -> mensagem.getVisibility() == View.GONE);

        assertEquals(View.VISIBLE, a.findViewById(R.id.recyclerViewConversas).getVisibility());
        // Child 1 again, past the header: the inserted text is shown as that conversation's last
        // message.
        assertEquals("Bruno, confira o estoque.", texto(lista(a).getChildAt(1), R.id.textViewUltimaMsg));
    }
}
