package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterDashboard;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityDashboardTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void subRegionAndBestSellerCardsFill() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityDashboard a = Robolectric.buildActivity(ActivityDashboard.class).setup().get();
        Field f = ActivityDashboard.class.getDeclaredField("adapter");
        f.setAccessible(true);
        RecyclerViewAdapterDashboard adapter = (RecyclerViewAdapterDashboard) f.get(a);
        Sessao.espera(() -> adapter.getVendasGerais() != null && adapter.getSubregioes() != null
                && adapter.getLinhaMaisVendidas() != null && adapter.getReferenciasMaisVendidas() != null);

        assertTrue(adapter.getVendasGerais().getQtdPares() > 0);
        assertTrue(adapter.getSubregioes().stream().allMatch(r -> r.getQtdVendas() > 0));
        assertTrue(adapter.getLinhaMaisVendidas().size() <= 5);
        assertEquals(5, adapter.getReferenciasMaisVendidas().size());
    }
}
