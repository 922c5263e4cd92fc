/*
 * Robolectric test of the request-type list. Opened with category id 2 as a long extra and a
 * subtitle, it shows that category's two types. It returns the tapped one as a TiposSolicitacoes
 * parcelable that carries its quantity limits.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import br.com.norrivel.divalentini.model.TiposSolicitacoes;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityTiposSolicitacoesTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void listsTheTypesOfTheCategoryAndReturnsThePickedOne() throws Exception {
        Sessao.loga("lojista", "loja123");
        // The L makes this a long extra, and Bundle returns its default when a long is read from
        // an int extra.
        Intent i = new Intent(Sessao.contexto(), ActivityTiposSolicitacoes.class)
                .putExtra("id_categoria_tipo_solicitacao", 2L).putExtra("subtitulo", "Brindes");
        ActivityTiposSolicitacoes a = Robolectric.buildActivity(ActivityTiposSolicitacoes.class, i).setup().get();
        RecyclerView lista = a.findViewById(R.id.recyclerViewTiposSolicitacoes);
        // Category 2 is expected to hold exactly two types.
        Sessao.espera(() -> lista.getAdapter().getItemCount() == 2);
        // Layout attaches the rows so getChildAt(0) is the first type.
        ActivitySelosTest.layout(lista);

        assertEquals("Sacola kraft", ((TextView) lista.getChildAt(0).findViewById(R.id.textViewTituloTipoSolicitacao)).getText().toString());
        lista.getChildAt(0).performClick();

        // The row click alone sets RESULT_OK and the parcelable.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        TiposSolicitacoes t = shadowOf(a).getResultIntent().getParcelableExtra("tipo_solicitacao");
        assertEquals(3L, t.getIdTipoSolicitacao());
        // The minimum of 2 for type 3 is the limit that ActivitySolicitacaoTest's below-minimum
        // case expects.
        assertEquals(2, t.getQuantidadeMinima());
    }
}
