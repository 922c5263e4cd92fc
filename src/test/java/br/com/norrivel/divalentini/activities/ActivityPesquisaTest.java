/*
 * Two Robolectric tests for the search screen: one types an EAN and presses search, the other
 * scans an ITF box code through the scanner activity. Each ends in a started intent, which produto
 * checks is ActivityProduto and then builds, waiting for the product to show so it can return its
 * title.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

/** From the tab bar's search: a typed EAN or a scanned box code opens the product screen, which shows the product. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPesquisaTest {

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void eanDigitadoAbreOProduto() throws Exception {
        Sessao.loga("vendedor", "vend123");
        ActivityPesquisa a = Robolectric.buildActivity(ActivityPesquisa.class, new Intent(Sessao.contexto(), ActivityPesquisa.class)).setup().get();
        ((EditText) a.findViewById(R.id.searchEditText)).setText("7891234560018");
        // The search starts the product screen during the click, because the next line reads the
        // started activity without waiting.
        a.findViewById(R.id.btnPesquisar).performClick();

        Intent aberta = shadowOf(a).getNextStartedActivity();
        // The typed digits are passed on unchanged as eanProduto.
        assertEquals("7891234560018", aberta.getStringExtra("eanProduto"));
        assertEquals("Scarpin Aurora", produto(aberta));
    }

    @Test
    public void caixaEscaneadaAbreOProduto() throws Exception {
        Sessao.loga("vendedor", "vend123");
        ActivityPesquisa a = Robolectric.buildActivity(ActivityPesquisa.class, new Intent(Sessao.contexto(), ActivityPesquisa.class)).setup().get();
        shadowOf(a).clickMenuItem(R.id.btn_barcode_scan);
        Intent scanner = shadowOf(a).getNextStartedActivity();
        // The scanner is asked for ITF codes; the default of 0 makes the assert fail if the extra
        // is missing.
        assertEquals(FirebaseVisionBarcode.FORMAT_ITF, scanner.getIntExtra("formato_barcode", 0));
        // the scanner hands back the ITF-14 of the shoe box
        shadowOf(a).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("codigo_de_barras", "17891234560015"));

        // The returned box code must lead to the same product as the typed EAN.
        assertEquals("Scarpin Aurora", produto(shadowOf(a).getNextStartedActivity()));
    }

    /** The product screen started with that intent, once it shows the product: its title. */
    private static String produto(Intent aberta) {
        // Fails early if the search started some other screen.
        assertEquals(ActivityProduto.class.getName(), aberta.getComponent().getClassName());
        ActivityProduto p = Robolectric.buildActivity(ActivityProduto.class, aberta).setup().get();
        // The details scroll view is shown only once the product has loaded, so its title is read
        // after that.
        Sessao.espera(() -> p.findViewById(R.id.scrollViewProntaEntregaDetalhes).getVisibility() == View.VISIBLE);
        return ((TextView) p.findViewById(R.id.textViewTituloProduto)).getText().toString();
    }
}
