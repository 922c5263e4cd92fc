/*
 * STAND-IN for pdfium's renderer (com.shockwave.pdfium.PdfiumCore, pdfium-android) under Robolectric: its native
 * library is Android's and can't load on the JVM. Only the members android-pdf-viewer calls. Opening a document reads
 * the file through its descriptor with iText, for its page count and each page's size in points (a file that isn't a
 * PDF fails, as on a device); pages open and close; meta, bookmarks and links answer empty; a page is drawn as a plain
 * white page of its size. Registered in src/test/resources/robolectric.properties.
 */
package stubhost;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.ParcelFileDescriptor;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = PdfiumCore.class, isInAndroidSdk = false)
public class ShadowPdfiumCore {

    @RealObject
    private PdfiumCore real;

    /** The open documents: each one's descriptor (closed with it) and its pages' sizes in points. */
    private final Map<PdfDocument, ParcelFileDescriptor> arquivos = new ConcurrentHashMap<>();
    private final Map<PdfDocument, List<Rectangle>> paginas = new ConcurrentHashMap<>();

    @Implementation
    protected PdfDocument newDocument(ParcelFileDescriptor fd, String senha) throws IOException {
        // the descriptor stays open (the document owns it), so the stream reading it isn't closed
        PdfReader leitor = new PdfReader(new FileInputStream(fd.getFileDescriptor()).readAllBytes());
        List<Rectangle> tamanhos = new ArrayList<>();
        for (int i = 1; i <= leitor.getNumberOfPages(); i++) {
            tamanhos.add(leitor.getPageSizeWithRotation(i));
        }
        leitor.close();
        PdfDocument documento = ReflectionHelpers.callConstructor(PdfDocument.class);
        arquivos.put(documento, fd);
        paginas.put(documento, tamanhos);
        return documento;
    }

    @Implementation
    protected int getPageCount(PdfDocument documento) {
        return paginas.get(documento).size();
    }

    /** A page's size in pixels at the screen's density, as pdfium gives it. */
    @Implementation
    protected Size getPageSize(PdfDocument documento, int pagina) {
        Rectangle r = paginas.get(documento).get(pagina);
        int dpi = ReflectionHelpers.getField(real, "mCurrentDpi");
        return new Size((int) (r.getWidth() * dpi / 72), (int) (r.getHeight() * dpi / 72));
    }

    @Implementation
    protected long openPage(PdfDocument documento, int pagina) {
        return pagina;
    }

    @Implementation
    protected void renderPageBitmap(PdfDocument documento, Bitmap bitmap, int pagina, int x, int y, int largura,
                                    int altura, boolean anotacoes) {
        Paint branco = new Paint();
        branco.setColor(Color.WHITE);
        new Canvas(bitmap).drawRect(x, y, x + largura, y + altura, branco);
    }

    @Implementation
    protected void closeDocument(PdfDocument documento) {
        paginas.remove(documento);
        try {
            arquivos.remove(documento).close();
        } catch (IOException e) {
            // as pdfium: a descriptor that won't close is let go
        }
    }

    @Implementation
    protected PdfDocument.Meta getDocumentMeta(PdfDocument documento) {
        return new PdfDocument.Meta();
    }

    @Implementation
    protected List<PdfDocument.Bookmark> getTableOfContents(PdfDocument documento) {
        return new ArrayList<>();
    }

    @Implementation
    protected List<PdfDocument.Link> getPageLinks(PdfDocument documento, int pagina) {
        return new ArrayList<>();
    }
}
