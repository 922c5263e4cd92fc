/*
 * Each test hosts FragmentHomeCompraRapida in a plain AppCompatActivity and waits until its grid
 * holds nine rows. It then calls onActivityResult directly with the intent that the sort screen
 * (request 258) or the filter screen (request 259) would return. Position 0 is the slides row, so
 * the first product is read at position 1. The last test shows that a later sort keeps an earlier
 * campaign filter.
 */
package br.com.norrivel.divalentini.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

/** The quick-purchase home grid, sorted and filtered with what the sort and filter screens hand back. */
@RunWith(RobolectricTestRunner.class)
public class FragmentHomeCompraRapidaTest {

    @After
    public void para() {
        Servidor.para();
    }

    /**
     * findViewHolderForAdapterPosition returns null for rows that are not laid out, so the grid is
     * laid out before each lookup. Laying it out again on every call also picks up adapter changes
     * made by onActivityResult.
     */
    private static String titulo(RecyclerView rv, int posicao) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 8000);
        return ((TextView) rv.findViewHolderForAdapterPosition(posicao).itemView.findViewById(R.id.textViewTituloCompraRapida)).getText().toString();
    }

    /**
     * The one-slot array hands the list back to the caller while the lambda passed to espera reads
     * it. The fragment is added to android.R.id.content and committed at once, so requireView
     * works straight after.
     */
    private FragmentHomeCompraRapida abre(RecyclerView[] rv) {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FragmentHomeCompraRapida f = FragmentHomeCompraRapida.Companion.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        rv[0] = f.requireView().findViewById(R.id.recyclerViewProdutosCompraRapida);
        Sessao.espera(() -> rv[0].getAdapter() != null && rv[0].getAdapter().getItemCount() == 9); // slides + 8
        return f;
    }

    @Test
    public void maisVendidosEMaisRecentesVemPrimeiro() throws Exception {
        Sessao.loga("lojista", "loja123");
        RecyclerView[] rv = new RecyclerView[1];
        FragmentHomeCompraRapida f = abre(rv);

        // The same request code with two sort keys reorders the same products, so a different
        // title lands at position 1 each time.
        f.onActivityResult(258, Activity.RESULT_OK, new Intent().putExtra("ordenacao", "MAIS_VENDIDOS"));
        assertEquals("SANDÁLIA BRISA", titulo(rv[0], 1));
        f.onActivityResult(258, Activity.RESULT_OK, new Intent().putExtra("ordenacao", "MAIS_RECENTES"));
        assertEquals("RASTEIRA MARÉ", titulo(rv[0], 1));
    }

    @Test
    public void filtroPorCampanhaEPrecoMostraSoOsQueCabem() throws Exception {
        Sessao.loga("lojista", "loja123");
        RecyclerView[] rv = new RecyclerView[1];
        FragmentHomeCompraRapida f = abre(rv);

        // Campaign 2, a price range of 0 to 49.99 and category 1 leave one product, so the count
        // is 2 including the slides row.
        Intent filtro = new Intent().putExtra("acao", "FILTRAR").putExtra("texto_pesquisa", "")
                .putExtra("id_campanha", 2L).putExtra("menor_preco", 0f).putExtra("maior_preco", 49.99f)
                .putExtra("categorias", new ArrayList<>(Collections.singletonList(1)));
        f.onActivityResult(259, Activity.RESULT_OK, filtro);

        assertEquals(2, rv[0].getAdapter().getItemCount());
        assertEquals("SCARPIN NOITE", titulo(rv[0], 1));
    }

    @Test
    public void ordenarDepoisDeFiltrarMantemOFiltro() throws Exception {
        Sessao.loga("lojista", "loja123");
        RecyclerView[] rv = new RecyclerView[1];
        FragmentHomeCompraRapida f = abre(rv);

        // A filter with only a campaign leaves 3 products. The sort that follows reorders those 3
        // instead of restoring the full catalogue.
        f.onActivityResult(259, Activity.RESULT_OK, new Intent().putExtra("acao", "FILTRAR").putExtra("id_campanha", 2L));
        f.onActivityResult(258, Activity.RESULT_OK, new Intent().putExtra("ordenacao", "MAIS_VENDIDOS"));

        assertEquals(4, rv[0].getAdapter().getItemCount()); // slides + the 3 of campaign 2
        assertEquals("COTURNO TRILHA", titulo(rv[0], 1));
    }
}
