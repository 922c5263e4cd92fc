/*
 * Tests the sales ranking screen under Robolectric against the stub server. It logs in as the
 * representative, opens the ranking for type EMISSAO, waits for the list to load, and then uses
 * the search action view and the share menu item. It checks that a query narrows the list to one
 * seller plus the header, and that a filtered row still shows that seller's original rank. It also
 * checks that clearing the query brings back the full list with the current-user flag intact, and
 * that sharing sends a PDF intent. The @After hook stops the stub server after each test.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.model.Pessoa;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityRankingVendasTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void searchFiltersTheLoadedRanking() throws Exception {
        Sessao.loga("representante", "rep123");
        Intent intent = new Intent(Sessao.contexto(), ActivityRankingVendas.class).putExtra("TIPO", "EMISSAO");
        // setup() takes the activity through create, start and resume, so the options menu read
        // later already exists.
        ActivityRankingVendas a = Robolectric.buildActivity(ActivityRankingVendas.class, intent).setup().get();
        RecyclerView lista = a.findViewById(R.id.recyclerViewRanking);
        // The ranking loads asynchronously, so reading the count before the adapter is filled
        // would fail.
        Sessao.espera(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() > 0);
        // Di Valentini: four representatives, plus the header row
        assertEquals(5, lista.getAdapter().getItemCount());
        // the last of the four representatives is fourth in the ranking
        Pessoa quarto = a.getAdapter().getMVendedores().get(3);

        // The search box is the action view of the menu item. setQuery with submit false only
        // changes the text, so the filter runs from the text-change path.
        SearchView busca = (SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.btn_procurar).getActionView();
        busca.setQuery("juliana", false);
        // The condition is already true, so nothing specific is awaited. The assertions depend
        // only on whatever Sessao.espera runs before its first check.
        Sessao.espera(() -> true);
        // Two items means the header row plus the single matching seller, so index 0 of the seller
        // list is that seller.
        assertEquals(2, lista.getAdapter().getItemCount());
        assertEquals("Juliana Reis", a.getAdapter().getMVendedores().get(0).getNome());

        // a search keeps the seller's position in the ranking
        busca.setQuery(quarto.getNome(), false);
        // This is asserted with no wait, so the test expects the filter to apply as soon as the
        // query text changes.
        assertEquals(2, lista.getAdapter().getItemCount());
        // Measuring and laying out at an exact 1080x4000 creates the view holders, so position 1
        // (the first row after the header) can be looked up.
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 4000);
        View linha = lista.findViewHolderForAdapterPosition(1).itemView;
        // The rank sits in a different TextView when the row is the logged-in seller (getAtual),
        // so the id is chosen the same way. Either view must read "4".
        TextView posicao = linha.findViewById(quarto.getAtual() ? R.id.textViewPosicaoAtual : R.id.textViewPosicao);
        assertEquals("4", posicao.getText().toString());

        // An empty query must restore all five items.
        busca.setQuery("", false);
        assertEquals(5, lista.getAdapter().getItemCount());
        assertTrue(a.getAdapter().getMVendedores().stream().anyMatch(p -> p.getAtual()));

        // The storage permissions are granted before sharing, so the share item runs without
        // depending on a permission request.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(a).clickMenuItem(R.id.btn_compartilhar);
        // The intent returned by Sessao.proxima for this activity must carry the PDF MIME type.
        assertEquals("application/pdf", Sessao.proxima(a).getType());
    }
}
