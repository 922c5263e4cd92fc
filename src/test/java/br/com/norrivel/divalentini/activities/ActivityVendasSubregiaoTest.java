/*
 * Checks that the sub-region sales screen can be sorted by client count through its filter bottom
 * sheet. The test opens the sheet, ticks the "Quant. Clientes" row and applies it. It waits until
 * the list has reloaded and the sheet is gone, then checks that the adapter's sub-regions never
 * rise in client count and that the first row shows the first one. Last, sharing is checked to
 * produce a PDF intent.
 */
package br.com.norrivel.divalentini.activities;

import static br.com.norrivel.divalentini.activities.ActivityComparativoAnualTest.celula;
import static br.com.norrivel.divalentini.activities.ActivityComparativoAnualTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.fragments.BottomSheetFiltrosVendasSubregiao;
import br.com.norrivel.divalentini.model.dashboard.SubRegiao;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityVendasSubregiaoTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void sortingByClientsReordersTheSubRegions() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityVendasSubregiao a = Robolectric.buildActivity(ActivityVendasSubregiao.class).setup().get();
        // Filters and sub-regions load separately, and both must be finished before the list and
        // the menu are used.
        Sessao.espera(() -> !a.getCarregandoFiltros() && !a.getCarregandoSubregioes());
        RecyclerView lista = a.findViewById(R.id.recyclerViewVendasSubregiao);
        assertTrue(lista.getAdapter().getItemCount() > 1);

        shadowOf(a).clickMenuItem(R.id.btn_filtro);
        // The sheet fragment attaches and inflates its view after the click, so the wait requires
        // both.
        Sessao.espera(() -> sheet(a) != null && sheet(a).getView() != null);
        RecyclerView filtros = sheet(a).requireView().findViewById(R.id.recyclerViewFiltros);
        View clientes = null;
        // The loop stops at the first row that has a checkbox and the title "Quant. Clientes". If
        // no row matches, clientes stays null and the click below throws.
        for (int i = 0; i < filtros.getAdapter().getItemCount() && clientes == null; i++) {
            View v = celula(filtros, i);
            TextView t = v.findViewById(R.id.textViewTitulo);
            if (v.findViewById(R.id.checkBox) != null && t != null && "Quant. Clientes".contentEquals(t.getText())) {
                clientes = v;
            }
        }
        clientes.performClick();
        Sessao.espera(() -> true);
        sheet(a).requireView().findViewById(R.id.textViewAplicar).performClick();
        // The wait ends only after the reload has finished and the sheet has left the fragment
        // manager, since sheet gives null once it is no longer added.
        Sessao.espera(() -> !a.getCarregandoSubregioes() && sheet(a) == null);

        List<SubRegiao> l = a.adapter.getSubregioes();
        assertTrue(l.size() > 1);
        for (int i = 1; i < l.size(); i++) {
            // The order must be non-increasing; equal client counts may stand side by side.
            assertTrue(l.get(i - 1).getQtdClientes() >= l.get(i).getQtdClientes());
        }
        View primeiro = celula(lista, 0);
        assertEquals(l.get(0).getNome(), texto(primeiro, R.id.textViewNome));
        // The clients column starts with the count followed by " / ".
        assertTrue(texto(primeiro, R.id.textViewClientes).startsWith(l.get(0).getQtdClientes() + " / "));

        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(a).clickMenuItem(R.id.btn_compartilhar);
        assertEquals("application/pdf", Sessao.proxima(a).getType());
    }

    private static Fragment sheet(ActivityVendasSubregiao a) {
        // This returns the first added instance of the sheet, or null when none is shown, which is
        // how the wait after applying detects that it closed.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof BottomSheetFiltrosVendasSubregiao && f.isAdded()) {
                return f;
            }
        }
        return null;
    }
}
