/*
 * Robolectric test that the store's request list shows two requests, with the title and status
 * text of the second row. Tapping that row starts ActivitySolicitacao with the request as a
 * parcelable extra. Robolectric only records started activities, so the test builds the detail
 * screen from the captured intent itself and checks that it is read-only.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.model.Solicitacao;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivitySolicitacoesTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void myRequestsOpenReadOnly() throws Exception {
        Sessao.loga("lojista", "loja123");
        ActivitySolicitacoes a = Robolectric.buildActivity(ActivitySolicitacoes.class,
                new Intent(Sessao.contexto(), ActivitySolicitacoes.class)).setup().get();
        RecyclerView lista = a.findViewById(R.id.recyclerViewSolicitacoes);
        // Waits for exactly two items, the store's requests.
        Sessao.espera(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == 2);
        // Layout is needed before getChildAt can return rows.
        ActivitySelosTest.layout(lista);

        // newest first; approved with its sending date
        assertEquals("Display de acrílico", ((TextView) lista.getChildAt(1).findViewById(R.id.textViewTituloSolicitacao)).getText().toString());
        // Status and date go through the same format resource the screen uses, so the check holds
        // whatever the resource's wording.
        assertEquals(String.format(a.getString(R.string.x_previsao_de_envio_y), "Aprovado", "20/03/2027"),
                ((TextView) lista.getChildAt(1).findViewById(R.id.textViewStatusSolicitacao)).getText().toString());

        lista.getChildAt(1).performClick();
        // getNextStartedActivity takes the intent off Robolectric's record, so a second call would
        // not return it again.
        Intent aberta = shadowOf((Application) Sessao.contexto()).getNextStartedActivity();
        Solicitacao s = aberta.getParcelableExtra("solicitacao");
        ActivitySolicitacao detalhe = Robolectric.buildActivity(ActivitySolicitacao.class, aberta).setup().get();
        // The second row holds request 1, matching the newest-first order.
        assertEquals(1L, s.getIdSolicitacao());
        assertEquals("Calçados Aurora Ltda", ((TextView) detalhe.findViewById(R.id.textViewCliente)).getText().toString());
        // The save button is GONE, not merely disabled, for a request opened from the list.
        assertEquals(android.view.View.GONE, detalhe.findViewById(R.id.btnSalvar).getVisibility());
    }
}
