/*
 * Logs in as the representative and reads the private dashboard adapter by reflection. It waits
 * until the sales, subregion, top-line and top-reference data are all set, then checks them. It
 * then moves the first card's date forward and waits for two cards to show the no-data text.
 * cartao lays the list out to reach any card's view, and semDados tells whether a card shows that
 * text.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import br.com.norrivel.divalentini.R;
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
    public void cardsFillAndAMonthWithoutSalesShowsNoData() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityDashboard a = Robolectric.buildActivity(ActivityDashboard.class).setup().get();
        Field f = ActivityDashboard.class.getDeclaredField("adapter");
        f.setAccessible(true);
        RecyclerViewAdapterDashboard adapter = (RecyclerViewAdapterDashboard) f.get(a);
        // The condition covers all four getters, so none of the assertions below reads a null.
        Sessao.espera(() -> adapter.getVendasGerais() != null && adapter.getSubregioes() != null
                && adapter.getLinhaMaisVendidas() != null && adapter.getReferenciasMaisVendidas() != null);

        assertTrue(adapter.getVendasGerais().getQtdPares() > 0);
        assertTrue(adapter.getSubregioes().stream().allMatch(r -> r.getQtdVendas() > 0));
        // At most five lines may be returned, while exactly five references are expected.
        assertTrue(adapter.getLinhaMaisVendidas().size() <= 5);
        assertEquals(5, adapter.getReferenciasMaisVendidas().size());

        // next month has no sales yet: the "Vendas Gerais" and "Maiores Clientes" cards show the no-data text
        RecyclerView rv = a.findViewById(R.id.recyclerViewDashboard);
        // Card 0 holds the date controls; btnAvancarData moves the period forward.
        cartao(rv, 0).findViewById(R.id.btnAvancarData).performClick();
        // Positions 1 and 8 must both show the no-data text. cartao lays the list out again on
        // each check, so the freshly bound card views are read.
        Sessao.espera(() -> semDados(cartao(rv, 1)) && semDados(cartao(rv, 8)));
    }

    /** The card at an adapter position, the list laid out tall enough to bind every card. */
    private static View cartao(RecyclerView rv, int posicao) {
        // The 20000-pixel height leaves room down to position 8, the deepest card read here.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        return rv.findViewHolderForAdapterPosition(posicao).itemView;
    }

    /**
     * True only when the message view is visible and its text equals nenhum_dado_encontrado from
     * the context Sessao returns.
     */
    private static boolean semDados(View cartao) {
        TextView msg = cartao.findViewById(R.id.textViewMsgBackground);
        return msg.getVisibility() == View.VISIBLE && msg.getText().toString().equals(Sessao.contexto().getString(R.string.nenhum_dado_encontrado));
    }
}
