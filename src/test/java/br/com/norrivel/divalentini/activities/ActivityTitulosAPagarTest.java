/*
 * Robolectric test of the bills-to-pay screen for a representative. It waits for the progress bar
 * to hide, filters by a 30-day period and one store through the search dialog, and opens the first
 * bill's PDF. celula and texto come from ActivityComparativoAnualTest. Storage permissions are
 * granted first, and the test ends by reading the first bytes of the downloaded file.
 */
package br.com.norrivel.divalentini.activities;

import static br.com.norrivel.divalentini.activities.ActivityComparativoAnualTest.celula;
import static br.com.norrivel.divalentini.activities.ActivityComparativoAnualTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityTitulosAPagarTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void filterByPeriodAndStoreThenOpenTheBoleto() throws Exception {
        Sessao.loga("representante", "rep123");
        // Both storage permissions are granted before the activity is built, so checks made during
        // its creation already see them.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityTitulosAPagar a = Robolectric.buildActivity(ActivityTitulosAPagar.class).setup().get();
        View progresso = a.findViewById(R.id.progressBarTitulosAPagar);
        RecyclerView lista = a.findViewById(R.id.recyclerViewTitulosAPagar);
        // The progress bar going GONE marks the end of loading, and the count is read only then.
        Sessao.espera(() -> progresso.getVisibility() == View.GONE);
        // stores 101-103, every título
        assertEquals(13, lista.getAdapter().getItemCount());

        shadowOf(a).clickMenuItem(R.id.btn_pesquisar);
        AlertDialog filtro = (AlertDialog) ShadowDialog.getLatestDialog();
        LinearLayout lojas = filtro.findViewById(R.id.linearLayoutLojas);
        // The store checkboxes appear once the stores load, so the wait is for all three.
        Sessao.espera(() -> lojas.getChildCount() == 3);
        ((RadioButton) filtro.findViewById(R.id.radioButton30Dias)).setChecked(true);
        for (int i = 0; i < 3; i++) {
            CheckBox ck = (CheckBox) lojas.getChildAt(i);
            // Every box is set on or off, so only the store whose label starts with the given name
            // stays checked, whatever the defaults were.
            ck.setChecked(ck.getText().toString().startsWith("Sapataria Boulevard"));
        }
        // Confirming the filter starts a new load, and the progress bar is expected to show again.
        filtro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The filtered load is asynchronous, so the wait repeats before counting.
        Sessao.espera(() -> progresso.getVisibility() == View.GONE);

        // store 102's títulos due from 30 days ago on: the one 75 days overdue is left out
        assertEquals(2, lista.getAdapter().getItemCount());
        View linha = celula(lista, 0);
        assertEquals("Sapataria Boulevard Eireli", texto(linha, R.id.textViewRazaoSocial));

        linha.findViewById(R.id.btnMais).performClick();
        // The more button goes straight to the PDF viewer with compartilhar set and the local path
        // of the saved file.
        Intent aberto = Sessao.proxima(a);
        assertEquals(ActivityPDFViewer.class.getName(), aberto.getComponent().getClassName());
        assertTrue(aberto.getBooleanExtra("compartilhar", false));
        File pdf = new File(aberto.getStringExtra("pdfLocal"));
        // A PDF file begins with the %PDF header, so this checks that the saved bytes are a PDF
        // rather than other content.
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF"));
    }
}
