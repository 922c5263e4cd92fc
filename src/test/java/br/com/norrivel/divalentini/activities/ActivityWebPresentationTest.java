/*
 * Tests the presentation screen that shows a news text. The screen reads a text file whose path is
 * given in "url_arquivo" and loads a page built from it and from the title extra. One test decodes
 * that page and looks for the title and the text. The other swaps in a WebView shadow whose print
 * adapter writes a fixed header plus the loaded data. It then checks that share first asks for
 * storage permission, and once granted offers that output as a PDF through the FileProvider.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Base64;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;

@RunWith(RobolectricTestRunner.class)
public class ActivityWebPresentationTest {

    private static Intent noticia() throws Exception {
        // FragmentHome writes the news text to a temp file and passes its path
        File txt = File.createTempFile("noticia", ".txt", Sessao.contexto().getCacheDir());
        Files.write(txt.toPath(), "<p>A coleção de verão chega às lojas em 15 dias.</p>".getBytes(StandardCharsets.UTF_8));
        return new Intent(Sessao.contexto(), ActivityWebPresentation.class)
                .putExtra("url_arquivo", txt.getPath()).putExtra("titulo_tela", "Notícia")
                .putExtra("imagem", "").putExtra("titulo", "Coleção Verão 2027")
                .putExtra("data_inicial", "2026-12-10 09:00:00").putExtra("compartilhar", true);
    }

    @Test
    public void newsTextIsShownAsAPageWithItsTitle() throws Exception {
        ActivityWebPresentation a = Robolectric.buildActivity(ActivityWebPresentation.class, noticia()).setup().get();
        WebView web = a.findViewById(R.id.webViewPresentation);
        Sessao.espera(() -> shadowOf(web).getLastLoadData() != null);

        // The page is loaded as base64 data, so it is decoded before the text is searched.
        String html = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
        // The title extra is placed in a paragraph with the classes "titulo margin".
        assertTrue(html.contains("<p class=\"titulo margin\">Coleção Verão 2027</p>"));
        assertTrue(html.contains("A coleção de verão chega às lojas em 15 dias."));
    }

    /**
     * The page's renderer is the device's: here its print adapter writes the loaded page's bytes as the pages,
     * answering on the main thread as a WebView does.
     */
    @Implements(WebView.class)
    public static class WebViewQueImprime extends ShadowWebView {
        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String nome) {
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes antes, PrintAttributes novos, CancellationSignal sinal, LayoutResultCallback callback, Bundle extras) {
                    // The screen must ask for ISO A4; any other size fails this assertion inside
                    // the layout call.
                    assertEquals(PrintAttributes.MediaSize.ISO_A4, novos.getMediaSize());
                    // Layout reports a single page and true for changed content, which lets the
                    // print flow go on to onWrite.
                    callback.onLayoutFinished(new PrintDocumentInfo.Builder(nome).setPageCount(1).build(), true);
                }

                @Override
                public void onWrite(PageRange[] paginas, ParcelFileDescriptor destino, CancellationSignal sinal, WriteResultCallback callback) {
                    try (FileOutputStream out = new FileOutputStream(destino.getFileDescriptor())) {
                        // The bytes are the PDF header line followed by the loaded data as it is,
                        // still base64, which the share test compares byte for byte.
                        out.write(("%PDF-1.4\n" + getLastLoadData().data).getBytes(StandardCharsets.UTF_8));
                        callback.onWriteFinished(paginas);
                    } catch (Exception e) {
                        // A write error is reported through onWriteFailed with the exception's
                        // message instead of being thrown.
                        callback.onWriteFailed(e.getMessage());
                    }
                }
            };
        }
    }

    /**
     * This test uses the printing shadow, so share has an adapter that actually writes bytes.
     */
    @Test
    @Config(shadows = WebViewQueImprime.class)
    public void shareMakesTheNewsPageAPdfInTheCacheAndOffersIt() throws Exception {
        ActivityWebPresentation a = Robolectric.buildActivity(ActivityWebPresentation.class, noticia()).setup().get();
        WebView web = a.findViewById(R.id.webViewPresentation);
        Sessao.espera(() -> shadowOf(web).getLastLoadData() != null);
        // without storage permission the first tap only asks for it
        a.onOptionsItemSelected(new RoboMenuItem(R.id.btn_compartilhar));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Besides the permission request, the first tap shows the no_sd_permission toast.
        assertEquals(a.getString(R.string.no_sd_permission), ShadowToast.getTextOfLatestToast());
        // Whatever the first tap may have started is taken off the queue here, so the read after
        // the second tap sees only the chooser.
        shadowOf(a).getNextStartedActivity();

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // onOptionsItemSelected is called directly with a RoboMenuItem, so the activity's handler
        // runs without a menu being shown.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.btn_compartilhar));

        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("br.com.norrivel.divalentini.fileprovider", uri.getAuthority());
        // The file is found in the cache dir under the last path segment of the shared uri.
        String pdf = new String(Files.readAllBytes(new File(a.getCacheDir(), uri.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
        assertEquals("%PDF-1.4\n" + shadowOf(web).getLastLoadData().data, pdf);
    }
}
