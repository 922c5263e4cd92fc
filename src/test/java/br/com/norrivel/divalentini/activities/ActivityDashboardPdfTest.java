/*
 * Logs in as the representative, grants storage permissions and waits until no dashboard card is
 * loading. It then picks the full-PDF option in the share dialog and checks that the shared file
 * starts with the PDF header. comTexto searches a view tree depth-first for the TextView holding a
 * given text.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterDashboard;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityDashboardPdfTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void fullPdfIsWrittenAndShared() throws Exception {
        Sessao.loga("representante", "rep123");
        // Both storage permissions are granted on the application before the activity starts.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityDashboard a = Robolectric.buildActivity(ActivityDashboard.class).setup().get();
        // The adapter is a private field, read by reflection to watch each card's loading flag.
        Field f = ActivityDashboard.class.getDeclaredField("adapter");
        f.setAccessible(true);
        RecyclerViewAdapterDashboard adapter = (RecyclerViewAdapterDashboard) f.get(a);
        // noneMatch holds when no card is still loading. On an empty card list it is true at once.
        Sessao.espera(() -> adapter.getMObjetoDashboard().stream().noneMatch(o -> o.getCarregando()));

        a.findViewById(R.id.btnCompartilhando).performClick();
        Dialog opcoes = ShadowDialog.getLatestDialog();
        View gerar = comTexto(opcoes.getWindow().getDecorView(), a.getString(R.string.gerar_pdf_completo));
        // The click listener may sit on an ancestor of the matched text, so the loop climbs
        // parents until one has a listener.
        while (!gerar.hasOnClickListeners()) {
            gerar = (View) gerar.getParent();
        }
        gerar.performClick();

        File pdf = Sessao.pdfCompartilhado(a);
        byte[] cabeca = new byte[5];
        // Only the first five bytes are compared with the PDF signature. arraycopy throws if the
        // file is shorter than five bytes.
        System.arraycopy(Files.readAllBytes(pdf.toPath()), 0, cabeca, 0, 5);
        assertEquals("%PDF-", new String(cabeca, "US-ASCII"));
    }

    /**
     * Returns the first match in pre-order (the view itself before its children), or null when no
     * TextView's text equals texto. contentEquals compares character content, so styled text still
     * matches.
     */
    private static View comTexto(View v, String texto) {
        if (v instanceof TextView && texto.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View achado = comTexto(((ViewGroup) v).getChildAt(i), texto);
                if (achado != null) {
                    return achado;
                }
            }
        }
        return null;
    }
}
