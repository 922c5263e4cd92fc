package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

/** J6: the quick-purchase shop: its four tabs show; the bag tab lists the open cart. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCompraRapidaTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void abasAparecemEASacolaListaOCarrinho() throws Exception {
        Sessao.loga("lojista", "loja123");
        ActivityCompraRapida a = Robolectric.buildActivity(ActivityCompraRapida.class, new Intent(Sessao.contexto(), ActivityCompraRapida.class)).setup().get();
        TabLayout abas = a.findViewById(R.id.tabContainerCompraRapida);

        assertEquals(4, abas.getTabCount());
        assertEquals(a.getString(R.string.home), abas.getTabAt(0).getText().toString());
        assertEquals(a.getString(R.string.desejos), abas.getTabAt(1).getText().toString());
        assertEquals(a.getString(R.string.compra), abas.getTabAt(2).getText().toString());
        assertEquals(a.getString(R.string.campanhas), abas.getTabAt(3).getText().toString());

        abas.getTabAt(2).select();
        Sessao.espera(() -> a.findViewById(R.id.recyclerViewSacola) != null
                && ((RecyclerView) a.findViewById(R.id.recyclerViewSacola)).getAdapter() != null
                && ((RecyclerView) a.findViewById(R.id.recyclerViewSacola)).getAdapter().getItemCount() == 4); // header + 3 items
        assertEquals(a.getString(R.string.compra), a.getSupportActionBar().getSubtitle().toString());
    }
}
