/*
 * Shows a representative the clients without sales, grouped into five day ranges, each with its
 * client count. Tapping a group must open ActivityClientes for that range. The test then builds
 * the clients screen from that intent, and its single row must match the group's count. A store
 * user instead gets the server's message text.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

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
public class ActivityClientesSemVendasTest {

    /**
     * Stops the stub server after each test.
     */
    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void tappingAGroupOpensTheClientsOfItsRange() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityClientesSemVendas a = Robolectric.buildActivity(ActivityClientesSemVendas.class).setup().get();
        RecyclerView lista = a.findViewById(R.id.recyclerViewClientesSemVendas);
        // Waits for five items in the adapter and five laid-out children, so getChildAt can reach
        // the last group.
        Sessao.espera(() -> lista.getAdapter().getItemCount() == 5 && lista.getChildCount() == 5);

        assertEquals("30 dias", ((TextView) lista.getChildAt(0).findViewById(R.id.textViewPeriodo)).getText().toString());
        assertEquals("+180 dias", ((TextView) lista.getChildAt(4).findViewById(R.id.textViewPeriodo)).getText().toString());
        // Group 1 holds zero clients and group 3 holds one; the click below uses group 3.
        assertEquals("0", ((TextView) lista.getChildAt(1).findViewById(R.id.textViewQtd)).getText().toString());
        assertEquals("1", ((TextView) lista.getChildAt(3).findViewById(R.id.textViewQtd)).getText().toString());

        // the group's count is what the list it opens shows
        lista.getChildAt(3).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("br.com.norrivel.divalentini.activities.ActivityClientes", i.getComponent().getClassName());
        // Group 3 passes its range as min_periodo 120 and max_periodo 181. The -1 defaults make a
        // missing extra fail the check.
        assertEquals(120, i.getIntExtra("min_periodo", -1));
        assertEquals(181, i.getIntExtra("max_periodo", -1));
        // The started activity is only recorded, not launched, so the clients screen is built here
        // from the captured intent.
        ActivityClientes clientes = Robolectric.buildActivity(ActivityClientes.class, i).setup().get();
        RecyclerView rv = clientes.findViewById(R.id.recyclerViewClientes);
        // Waits for the progress bar to hide, which marks the load as finished, before counting
        // rows.
        Sessao.espera(() -> clientes.findViewById(R.id.progressBarClientes).getVisibility() == View.GONE);
        assertEquals(1, rv.getAdapter().getItemCount());
        // Measures and lays out the list at 1080 by 800, so its first row exists as a child.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 800);
        assertEquals("Belém Moda Calçados Eireli", ((TextView) rv.getChildAt(0).findViewById(R.id.textViewTituloCliente)).getText().toString());
    }

    @Test
    public void aStoreUserWithoutSalesDataSeesTheServersMessage() throws Exception {
        Sessao.loga("lojista", "loja123");
        ActivityClientesSemVendas a = Robolectric.buildActivity(ActivityClientesSemVendas.class).setup().get();
        TextView texto = a.findViewById(R.id.textViewClientesSemVendas);
        // Waits for any text at all, since the message arrives from the server after setup.
        Sessao.espera(() -> texto.getText().length() > 0);

        assertEquals("Nenhum dado de vendas para o seu perfil.", texto.getText().toString());
    }
}
