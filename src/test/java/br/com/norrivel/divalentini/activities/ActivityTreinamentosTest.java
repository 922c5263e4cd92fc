/*
 * Runs the training screens end to end under Robolectric: a list of categories, then the trainings
 * of the first category, then one training of each kind. Each click is checked through the intent
 * the application records as started. The helper proxima removes that intent once it is read, so
 * the clicks and the reads must stay in step. The second test checks that the number of categories
 * depends on which login is used.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityTreinamentosTest {

    @After
    public void para() {
        Servidor.para();
    }

    private static Intent proxima() {
        // Robolectric hands each recorded start out only once and gives null when none is waiting,
        // so a read with no click before it makes the caller's getComponent throw.
        return shadowOf((Application) Sessao.contexto()).getNextStartedActivity();
    }

    @Test
    public void categoryThenTrainingOpensByItsType() throws Exception {
        Sessao.loga("lojista", "loja123");
        ActivityTreinamentosCategorias c = Robolectric.buildActivity(ActivityTreinamentosCategorias.class,
                new Intent(Sessao.contexto(), ActivityTreinamentosCategorias.class)).setup().get();
        RecyclerView categorias = c.findViewById(R.id.recyclerViewTreinamentos);
        // The first login is expected to see exactly three categories; waiting for that count also
        // makes sure the adapter is set before the list is laid out.
        Sessao.espera(() -> categorias.getAdapter() != null && categorias.getAdapter().getItemCount() == 3);
        // A RecyclerView has no child views until it is laid out, so without this getChildAt(0)
        // would give null.
        ActivitySelosTest.layout(categorias);
        categorias.getChildAt(0).performClick();
        Intent aberta = proxima();
        assertEquals(ActivityTreinamentos.class.getName(), aberta.getComponent().getClassName());

        // The recorded intent is used to build the next screen, so its extras reach it as they
        // would on a device.
        ActivityTreinamentos t = Robolectric.buildActivity(ActivityTreinamentos.class, aberta).setup().get();
        RecyclerView lista = t.findViewById(R.id.recyclerViewTreinamentos);
        Sessao.espera(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == 3);
        ActivitySelosTest.layout(lista);
        assertEquals("Catálogo técnico de solados", ((TextView) lista.getChildAt(1).findViewById(R.id.textViewTitulo)).getText().toString());

        lista.getChildAt(0).performClick();      // video: downloaded into the cache and shared
        // Write permission is granted before the player is built, so tapping share gets past the
        // permission check.
        shadowOf((Application) Sessao.contexto()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityVideoPlayer v = Robolectric.buildActivity(ActivityVideoPlayer.class, proxima()).setup().get();
        shadowOf(v).clickMenuItem(R.id.btn_compartilhar);
        // The chooser carries the real send intent in EXTRA_INTENT, and its EXTRA_STREAM is the
        // video's uri. The uri's last segment names the file in the cache dir, and a length above
        // zero shows the download wrote bytes.
        Uri video = Sessao.proxima(v).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(v.getCacheDir(), video.getLastPathSegment()).length() > 0);

        lista.getChildAt(1).performClick();      // PDF
        Intent pdf = proxima();
        assertEquals(ActivityPDFViewer.class.getName(), pdf.getComponent().getClassName());
        assertEquals("http://postemais.example:8080/PosteMais/pm_arquivos/treinamento_solados.pdf", pdf.getStringExtra("webFile"));

        lista.getChildAt(2).performClick();      // news: its text goes to a file for the presentation
        // The news row starts its screen only after writing its text to a file, so peek, which
        // leaves the intent in place, is polled first and proxima then takes it.
        Sessao.espera(() -> shadowOf((Application) Sessao.contexto()).peekNextStartedActivity() != null);
        Intent noticia = proxima();
        assertEquals(ActivityWebPresentation.class.getName(), noticia.getComponent().getClassName());
        // "url_arquivo" holds a local file path, and the file is read back as UTF-8.
        String html = new String(Files.readAllBytes(new File(noticia.getStringExtra("url_arquivo")).toPath()), "UTF-8");
        assertTrue(html.contains("Novidades da semana"));
    }

    @Test
    public void categoriesFollowTheProfile() throws Exception {
        Sessao.loga("vendedor", "vend123");
        ActivityTreinamentosCategorias c = Robolectric.buildActivity(ActivityTreinamentosCategorias.class,
                new Intent(Sessao.contexto(), ActivityTreinamentosCategorias.class)).setup().get();
        RecyclerView categorias = c.findViewById(R.id.recyclerViewTreinamentos);
        Sessao.espera(() -> categorias.getAdapter() != null && categorias.getAdapter().getItemCount() > 0);
        // The seller login gets two categories, where the shop login in the other test gets three.
        assertEquals(2, categorias.getAdapter().getItemCount());
    }
}
