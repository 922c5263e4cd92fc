/*
 * One Robolectric test opens order 52002 for a logged-in shop user. It waits for the item rows,
 * then checks the header, the invoice number, the third timeline stage and its date, and the
 * items. Finally it triggers share through the options callback and hands the activity to
 * Sessao.pdfCompartilhado for the PDF check.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

/** One order opened from "my orders": its stages and items; sharing writes the order PDF. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPedidoDetalhesTest {

    /**
     * Runs after the test, whether it passed or failed.
     */
    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void mostraEtapasEItensECompartilhaPdf() throws Exception {
        Sessao.loga("lojista", "loja123");
        // Storage is granted before the build, so that sharing can write the PDF without stopping
        // at a permission request.
        shadowOf((Application) Sessao.contexto()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(Sessao.contexto(), ActivityPedidoDetalhes.class).putExtra("idPedido", "52002");
        ActivityPedidoDetalhes a = Robolectric.buildActivity(ActivityPedidoDetalhes.class, intent).setup().get();
        LinearLayout itens = a.findViewById(R.id.linearLayoutItensPedido);
        // The rows appear only once the order data arrives, so every header assertion also comes
        // after this wait.
        Sessao.espera(() -> itens.getChildCount() > 0);

        assertEquals("Calçados Aurora Ltda", ((TextView) a.findViewById(R.id.textViewLabelTitulo)).getText().toString());
        assertEquals("NF 88002", ((TextView) a.findViewById(R.id.textViewNF)).getText().toString());
        LinearLayout etapas = a.findViewById(R.id.linearLayoutTimeline);
        // Child 2 is the third stage of the timeline.
        assertEquals("Faturado", ((TextView) etapas.getChildAt(2).findViewById(R.id.textViewStep)).getText().toString());
        // ordered 18 days ago and invoiced: on a day not after today
        String faturado = ((TextView) etapas.getChildAt(2).findViewById(R.id.textViewStepDesc)).getText().toString();
        // The date depends on when the test runs, so only "not after today" is checked; a text in
        // any format other than dd/MM/yyyy makes parse throw.
        assertFalse(LocalDate.parse(faturado, DateTimeFormatter.ofPattern("dd/MM/yyyy")).isAfter(LocalDate.now()));
        assertEquals(2, itens.getChildCount());
        assertEquals("Scarpin Aurora Preto", ((TextView) itens.getChildAt(0).findViewById(R.id.textViewProduto)).getText().toString());

        // Calls the menu callback directly with a RoboMenuItem, so no inflated menu is needed.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.btn_compartilhar));
        Sessao.pdfCompartilhado(a);
    }
}
