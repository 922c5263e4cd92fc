/*
 * Tests the logo chooser as lojista against three seeded logos. One test shows that the delete
 * button appears only while the user's own logo is selected, then deletes it through the
 * confirmation dialog and waits for two rows. The other writes an 800x600 PNG to the cache and
 * hands it to onActivityResult by reflection, then waits for a fourth row. It checks that the
 * file's bytes did not change and selects the new logo, expecting result extras with tipo "U" and
 * the server's logo URL.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityLogosTest {

    @After
    public void para() {
        Servidor.para();
    }

    /**
     * Gives Sessao.espera the condition that the list is visible and holds exactly quantos rows.
     * It then lays the list out through ActivitySelosTest.layout so getChildAt returns bound rows.
     * Callers pass the count expected after each change: 3 at start, 2 after a delete, 4 after an
     * upload.
     */
    private static RecyclerView carregada(ActivityLogos a, int quantos) {
        RecyclerView lista = a.findViewById(R.id.recyclerViewLogos);
        Sessao.espera(() -> lista.getVisibility() == View.VISIBLE && lista.getAdapter().getItemCount() == quantos);
        ActivitySelosTest.layout(lista);
        return lista;
    }

    @Test
    public void deleteIsOfferedOnlyForOwnLogosAndRemovesIt() throws Exception {
        Sessao.loga("lojista", "loja123");
        ActivityLogos a = Robolectric.buildActivity(ActivityLogos.class, new Intent(Sessao.contexto(), ActivityLogos.class)).setup().get();
        RecyclerView lista = carregada(a, 3);
        View excluir = a.findViewById(R.id.btnExcluirLogo);

        lista.getChildAt(2).performClick();          // own logo ("U")
        assertEquals(View.VISIBLE, excluir.getVisibility());
        lista.getChildAt(0).performClick();          // company logo: delete goes away
        assertEquals(View.GONE, excluir.getVisibility());
        // The select button stays visible for the company logo too; only deletion depends on
        // ownership.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnSelecionarLogo).getVisibility());

        // The own logo is selected again before deleting, because the last click left the company
        // logo selected.
        lista.getChildAt(2).performClick();
        excluir.performClick();
        AlertDialog confirma = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirma.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        carregada(a, 2);
    }

    @Test
    public void pickedImageBecomesANewLogoAndCanBeChosen() throws Exception {
        Sessao.loga("lojista", "loja123");
        ActivityLogos a = Robolectric.buildActivity(ActivityLogos.class, new Intent(Sessao.contexto(), ActivityLogos.class)).setup().get();
        carregada(a, 3);

        File foto = new File(a.getCacheDir(), "minha_logo.png");
        Bitmap b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(foto)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The bytes are kept so the file can be compared after the activity has processed it.
        byte[] antes = Files.readAllBytes(foto.toPath());
        // what the document picker hands back
        Method resultado = ActivityLogos.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        // onActivityResult is protected, and setAccessible lets the test call it directly with a
        // chosen result.
        resultado.setAccessible(true);
        resultado.invoke(a, 255, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foto)));

        RecyclerView lista = carregada(a, 4);
        // the picked photo itself is left as it was
        assertArrayEquals(antes, Files.readAllBytes(foto.toPath()));
        // The uploaded logo is the fourth row (index 3), after the three seeded ones.
        lista.getChildAt(3).performClick();
        a.findViewById(R.id.btnSelecionarLogo).performClick();
        // getResultIntent returns what the activity passed to setResult when the logo was
        // selected.
        Intent r = shadowOf(a).getResultIntent();
        assertEquals("U", r.getStringExtra("tipo"));
        assertEquals("http://postemais.example:8080/PosteMais/pm_arquivos/logo_100.jpg", r.getStringExtra("url_logo"));
    }
}
