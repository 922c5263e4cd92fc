/*
 * Covers "my orders" as representante. The first test waits for the header total, checks the page
 * size, the value total and the first store row, then opens the filter through the menu. After two
 * of the three stores are unchecked, it expects new totals and the remaining store's orders. The
 * second test holds back the store-loading AsyncTask so the filter is confirmed with no stores. It
 * expects a warning dialog and an unchanged list. Helpers lay out the RecyclerView, read text
 * views and format reais in pt-BR.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

/** "My orders": totals header and first page, then the filter narrowed to one store. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMeusPedidosTest {

    @After
    public void para() {
        Servidor.para();
    }

    /**
     * Measures and lays out at 1080x20000 on every call so that all rows of a page are bound.
     * findViewHolderForAdapterPosition returns null for positions not laid out, and the re-layout
     * picks up adapter changes between calls.
     */
    private static View linha(RecyclerView rv, int posicao) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        return rv.findViewHolderForAdapterPosition(posicao).itemView;
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Uses the pt-BR currency format so the expected string does not depend on the JVM's default
     * locale.
     */
    private static String reais(double v) {
        return NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(v);
    }

    @Test
    public void totaisPrimeiraPaginaEFiltroPorLoja() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityMeusPedidos a = Robolectric.buildActivity(ActivityMeusPedidos.class, new Intent(Sessao.contexto(), ActivityMeusPedidos.class)).setup().get();
        RecyclerView rv = a.findViewById(R.id.recycleViewMeusPedidos);
        // The condition requires the header total "393", not just a visible list, so the wait ends
        // only after the totals have arrived.
        Sessao.espera(() -> rv.getVisibility() == View.VISIBLE && "393".equals(texto(linha(rv, 0), R.id.textViewQtdTotal)));

        // 13 orders (393 pairs) of stores 101-103 in the last 6 months; the first page holds 10 (+ the header row)
        assertEquals(11, rv.getAdapter().getItemCount());
        assertEquals(reais(35937.5), texto(linha(rv, 0), R.id.textViewValorTotal));
        // Position 0 is the totals header, so the first order is at position 1.
        assertEquals("Calçados Aurora Ltda", texto(linha(rv, 1), R.id.textViewTituloMeusPedidosItem));

        // onOptionsItemSelected is called directly with a RoboMenuItem, without clicking the
        // toolbar.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.btn_pesquisar));
        // The dialog is read only once it exists and its store list holds three checkboxes.
        Sessao.espera(() -> ShadowDialog.getLatestDialog() != null
                && ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.linearLayoutLojas)).getChildCount() == 3);
        AlertDialog filtro = (AlertDialog) ShadowDialog.getLatestDialog();
        LinearLayout lojas = filtro.findViewById(R.id.linearLayoutLojas);
        ((CheckBox) lojas.getChildAt(0)).setChecked(false); // 101
        ((CheckBox) lojas.getChildAt(2)).setChecked(false); // 103
        // Only store 102 stays checked, so the list should become the header plus two orders, 3
        // items in all, with 72 pairs.
        filtro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Sessao.espera(() -> rv.getVisibility() == View.VISIBLE && rv.getAdapter().getItemCount() == 3
                && "72".equals(texto(linha(rv, 0), R.id.textViewQtdTotal)));

        assertEquals(reais(6400.0), texto(linha(rv, 0), R.id.textViewValorTotal));
        assertEquals("Sapataria Boulevard Eireli", texto(linha(rv, 1), R.id.textViewTituloMeusPedidosItem));
    }

    @Test
    public void filtrarAntesDeAsLojasChegaremPedeUmaLoja() throws Exception {
        Sessao.loga("representante", "rep123");
        ActivityMeusPedidos a = Robolectric.buildActivity(ActivityMeusPedidos.class, new Intent(Sessao.contexto(), ActivityMeusPedidos.class)).setup().get();
        RecyclerView rv = a.findViewById(R.id.recycleViewMeusPedidos);
        Sessao.espera(() -> rv.getVisibility() == View.VISIBLE && rv.getAdapter().getItemCount() == 11);

        // the stores are still on their way when Filtrar is tapped
        List<Runnable> retidas = new ArrayList<>();
        // While the override is set, Robolectric hands each AsyncTask to retidas instead of
        // running it. The store load started by the menu is never run, and the finally block puts
        // the default executor back.
        ShadowPausedAsyncTask.overrideExecutor(retidas::add);
        try {
            a.onOptionsItemSelected(new RoboMenuItem(R.id.btn_pesquisar));
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        AlertDialog filtro = (AlertDialog) ShadowDialog.getLatestDialog();
        // The filter is confirmed while its store list is still empty.
        filtro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Sessao.espera(() -> ShadowDialog.getLatestDialog() != filtro);

        TextView aviso = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Nenhuma loja selecionada.", aviso.getText().toString());
        // The refused filter leaves the loaded page unchanged at 11 items.
        assertEquals(11, rv.getAdapter().getItemCount());
    }
}
