/*
 * Builds a bitmap that holds a rendered EAN-13 code and feeds it to the capture activity as one
 * preview frame. It then checks that the activity finishes with RESULT_OK and returns the same
 * digits under the codigo_de_barras extra. The format extra on the launching intent tells the
 * activity which barcode format to look for.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.norrivel.divalentini.Sessao;

/** By camera: a preview frame showing an EAN-13 code is read and handed back, as ActivityMain asks for it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityBarcodeCaptureTest {

    /**
     * Draws the ZXing bit matrix in black on white with a 20-pixel white margin on every side, so
     * the outer bars never touch the frame's edge. For a 400 by 160 matrix the bitmap is 440 by
     * 200, and module (0,0) lands on pixel (20,20).
     */
    private static Bitmap quadro(String ean) throws Exception {
        BitMatrix m = new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, 400, 160);
        Bitmap b = Bitmap.createBitmap(m.getWidth() + 40, m.getHeight() + 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) {
                if (m.get(x, y)) {
                    b.setPixel(x + 20, y + 20, Color.BLACK);
                }
            }
        }
        return b;
    }

    @Test
    public void quadroComCodigoDevolveOCodigoLido() throws Exception {
        Intent intent = new Intent(Sessao.contexto(), ActivityBarcodeCapture.class).putExtra("formato_barcode", FirebaseVisionBarcode.FORMAT_EAN_13);
        ActivityBarcodeCapture a = Robolectric.buildActivity(ActivityBarcodeCapture.class, intent).setup().get();

        a.processaQuadro(quadro("7891234560018"));
        // Waits through Sessao.espera until the activity is finishing, and only then reads the
        // result code and intent that finishing leaves behind.
        Sessao.espera(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("7891234560018", shadowOf(a).getResultIntent().getStringExtra("codigo_de_barras"));
    }
}
