/*
 * Robolectric tests for the PDF viewer screen, which is opened either with an NF-e key or with a
 * web file URL. After login, abre grants storage, builds the activity and waits for one of two
 * outcomes: a non-empty PDF in the app cache, or the not-found message. Once a PDF is there,
 * mostra compares the PDFView page count with the count iText reads from the cached file.
 * compartilhado clicks share until a chooser is started and returns the FileProvider URI it
 * carries.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.itextpdf.text.pdf.PdfReader;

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
public class ActivityPDFViewerTest {

    /** An NF-e key of the seeded orders. */
    private static final String CHAVE = "35261211222333000181550010000000000000088002";

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void para() {
        Servidor.para();
    }

    /** Opens the viewer and waits until it shows the PDF (info hidden) or a message. */
    private static ActivityPDFViewer abre(Intent it, boolean mostraPdf) {
        // Granted before the activity is built, because setup() runs the whole start-up in one go.
        shadowOf((Application) Sessao.contexto()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityPDFViewer a = Robolectric.buildActivity(ActivityPDFViewer.class, it).setup().get();
        TextView info = a.findViewById(R.id.textViewInfo);
        // The hidden progress bar alone does not mean the load is done; mostraPdf chooses the
        // second condition, either a cached PDF or the not-found text.
        Sessao.espera(() -> a.findViewById(R.id.progressBar).getVisibility() == View.GONE
                && (mostraPdf ? baixado(a) : info.getText().toString().equals(a.getString(R.string.arquivo_nao_encontrado))));
        return a;
    }

    /** Whether a downloaded PDF is in the app's cache. */
    private static boolean baixado(ActivityPDFViewer a) {
        // Lists only files ending in .pdf; listFiles returns null when the directory cannot be
        // listed, which the next line treats as not downloaded.
        File[] l = a.getCacheDir().listFiles((d, n) -> n.endsWith(".pdf"));
        // Requires a non-empty first match, so a file that has been created but not yet written
        // does not end the wait.
        return l != null && l.length > 0 && l[0].length() > 0;
    }

    /** Checks the viewer shows the file: every page of it open, no error text. */
    private static void mostra(ActivityPDFViewer a, File pdf) throws Exception {
        PDFView v = a.findViewById(R.id.pdfView);
        TextView info = a.findViewById(R.id.textViewInfo);
        // Also stops on a visible info text, so a failed load ends the wait instead of hanging,
        // and the next assert then fails with that text as its message.
        Sessao.espera(() -> v.getPageCount() > 0 || info.getVisibility() == View.VISIBLE);
        assertEquals(info.getText().toString(), View.GONE, info.getVisibility());
        // The page count comes from the same bytes on disk, so the viewer must have opened every
        // page of the downloaded file.
        assertEquals(new PdfReader(Files.readAllBytes(pdf.toPath())).getNumberOfPages(), v.getPageCount());
    }

    private static Uri compartilhado(ActivityPDFViewer a) {
        // the viewer shares once its loader has handed over the file
        Intent[] chooser = new Intent[1];
        // Each try clicks share again and takes the next started activity; getNextStartedActivity
        // removes it from the queue, so a chooser found here is not seen again.
        Sessao.espera(() -> {
            shadowOf(a).clickMenuItem(R.id.btn_compartilhar);
            chooser[0] = shadowOf(a).getNextStartedActivity();
            return chooser[0] != null;
        });
        // The chooser wraps the real send intent in EXTRA_INTENT; its type and stream are what get
        // shared.
        Intent envio = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", envio.getType());
        return envio.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void invoiceByKeyIsDownloadedAndShared() throws Exception {
        Sessao.loga("lojista", "loja123");
        ActivityPDFViewer a = abre(new Intent(Sessao.contexto(), ActivityPDFViewer.class)
                .putExtra("chaveNfe", CHAVE).putExtra("title", "NF-e"), true);

        // A download by key lands in the cache as the key followed by .pdf.
        File pdf = new File(a.getCacheDir(), CHAVE + ".pdf");
        // ISO-8859-1 maps each byte to one char, so the %PDF header is compared byte for byte.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        mostra(a, pdf);
        assertEquals("content://br.com.norrivel.divalentini.fileprovider/cache/" + CHAVE + ".pdf", compartilhado(a).toString());
    }

    @Test
    public void unknownInvoiceShowsTheServersMessage() throws Exception {
        Sessao.loga("lojista", "loja123");
        // With false, abre waits for the not-found text instead of a cached PDF.
        ActivityPDFViewer a = abre(new Intent(Sessao.contexto(), ActivityPDFViewer.class).putExtra("chaveNfe", "123"), false);

        assertEquals(View.VISIBLE, a.findViewById(R.id.textViewInfo).getVisibility());
    }

    @Test
    public void pdfFromTheWebIsDownloadedToTheCache() throws Exception {
        Sessao.loga("lojista", "loja123");
        // the "Manual da vitrine" highlight's file
        ActivityPDFViewer a = abre(new Intent(Sessao.contexto(), ActivityPDFViewer.class)
                .putExtra("webFile", "http://lojistas.example:8080/WSLojistas/arquivos/manual_vitrine.pdf"), true);

        // A web file gets a generated name, so the cached file is found through the shared URI
        // rather than by a known name.
        Uri uri = compartilhado(a);
        assertTrue(uri.toString().startsWith("content://br.com.norrivel.divalentini.fileprovider/cache/arquivo"));
        // The URI's last segment is the file name inside the cache directory.
        File pdf = new File(a.getCacheDir(), uri.getLastPathSegment());
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        mostra(a, pdf);
    }
}
