/*
 * Tests paging in the lines-and-references report. After the three loading flags clear, it taps
 * the right segment of the first cell to show references. It expects one segment row plus a first
 * page of ten references, then scrolls to get the next page. It checks that no reference name
 * repeats, that the adapter count stays the number of references plus one, and that the last card
 * shows the last reference with a percentage. celula and texto come from
 * ActivityComparativoAnualTest, and mostra scrolls until a position has a view holder.
 */
package br.com.norrivel.divalentini.activities;

import static br.com.norrivel.divalentini.activities.ActivityComparativoAnualTest.celula;
import static br.com.norrivel.divalentini.activities.ActivityComparativoAnualTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.model.dashboard.MaisVendida;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityRelatorioLinhasReferenciasTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void scrollingTheReferencesLoadsTheirSecondPage() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityRelatorioLinhasReferencias a = Robolectric.buildActivity(ActivityRelatorioLinhasReferencias.class).setup().get();
        // Lines, references and filters load separately, so all three flags must be false before
        // the list is read.
        Sessao.espera(() -> !a.getCarregandoLinhas() && !a.getCarregandoRefs() && !a.getCarregandoFiltros());
        RecyclerView lista = a.findViewById(R.id.recyclerViewLinhasReferencias);

        // The right-hand button of the segmented cell at position 0 switches the list to
        // references.
        celula(lista, 0).findViewById(R.id.btnDireito).performClick();
        Sessao.espera(() -> true);
        // the segmented row, then a first page of ten references
        assertEquals(11, lista.getAdapter().getItemCount());
        assertEquals("Referência:", texto(celula(lista, 1), R.id.labelLinhaReferencia));

        // Scrolling back to the top first makes the 400-pixel scroll start from a known offset.
        lista.scrollToPosition(0);
        Sessao.espera(() -> true);
        lista.scrollBy(0, 400);
        // The wait ends only when loading has stopped and more than ten references are held, that
        // is, after a second page arrived.
        Sessao.espera(() -> !a.getCarregandoRefs() && a.adapter.getReferencias().size() > 10);

        List<MaisVendida> refs = a.adapter.getReferencias();
        Set<String> nomes = new HashSet<>();
        refs.forEach(r -> nomes.add(r.getNome()));
        // A set as large as the list means no name repeats across pages. For example, 20
        // references must give 20 distinct names.
        assertEquals(refs.size(), nomes.size());
        assertEquals(refs.size() + 1, lista.getAdapter().getItemCount());
        // Position 0 is the segmented row, so references.size() is the last card's position. With
        // 20 references the card at position 20 shows refs.get(19).
        int ultima = refs.size();
        View cartao = mostra(lista, ultima);
        assertEquals(refs.get(ultima - 1).getNome(), texto(cartao, R.id.textViewLinhaReferencia));
        assertTrue(texto(cartao, R.id.textViewPerc).endsWith("%"));
    }

    /** The card at a position; the tall grid cards settle as their images arrive, so the scroll is repeated. */
    private static View mostra(RecyclerView lista, int posicao) {
        // Each check scrolls again and idles the main looper, so layout changes caused by the
        // arriving images are followed until a holder exists at the position.
        Sessao.espera(() -> {
            lista.scrollToPosition(posicao);
            shadowOf(Looper.getMainLooper()).idle();
            return lista.findViewHolderForAdapterPosition(posicao) != null;
        });
        return lista.findViewHolderForAdapterPosition(posicao).itemView;
    }
}
