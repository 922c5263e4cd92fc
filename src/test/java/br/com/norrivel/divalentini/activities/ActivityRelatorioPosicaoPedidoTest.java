/*
 * Tests order search in the order-position report. It waits for orders and filters to load and
 * expects a first page of ten orders. It then submits an order number through the search action
 * view and waits for the reload. It expects a single card whose number contains the query and
 * whose net value starts with "R$". celula and texto are shared from ActivityComparativoAnualTest.
 */
package br.com.norrivel.divalentini.activities;

import static br.com.norrivel.divalentini.activities.ActivityComparativoAnualTest.celula;
import static br.com.norrivel.divalentini.activities.ActivityComparativoAnualTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityRelatorioPosicaoPedidoTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void searchingAnOrderNumberShowsThatOrder() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityRelatorioPosicaoPedido a = Robolectric.buildActivity(ActivityRelatorioPosicaoPedido.class).setup().get();
        Sessao.espera(() -> !a.getCarregandoPedidos() && !a.getCarregandoFiltros());
        RecyclerView lista = a.findViewById(R.id.recyclerViewPosicaoPedido);
        // a first page of the last month's orders
        assertEquals(10, lista.getAdapter().getItemCount());

        SearchView busca = (SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.btn_procurar).getActionView();
        // submit is true, so this search goes through the query-submit path. The wait on the
        // orders flag then covers the reload.
        busca.setQuery("240016", true);
        Sessao.espera(() -> !a.getCarregandoPedidos());

        assertEquals(1, lista.getAdapter().getItemCount());
        View cartao = celula(lista, 0);
        // The check uses contains, so the number text may carry more than the bare digits.
        assertTrue(texto(cartao, R.id.textViewNumeroPedido).contains("240016"));
        assertTrue(texto(cartao, R.id.textViewValorLiquido).startsWith("R$"));
    }
}
