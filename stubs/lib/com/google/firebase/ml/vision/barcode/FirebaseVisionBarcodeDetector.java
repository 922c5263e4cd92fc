/*
 * STAND-IN for Firebase ML Kit Vision's FirebaseVisionBarcodeDetector (see FirebaseVision): decodes the bar codes
 * of an image with ZXing, limited to the formats asked for, and hands them back as a completed Task.
 */
package com.google.firebase.ml.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class FirebaseVisionBarcodeDetector implements Closeable {

    private static final Object[][] FORMATOS = {
            {FirebaseVisionBarcode.FORMAT_CODE_128, BarcodeFormat.CODE_128},
            {FirebaseVisionBarcode.FORMAT_CODE_39, BarcodeFormat.CODE_39},
            {FirebaseVisionBarcode.FORMAT_CODE_93, BarcodeFormat.CODE_93},
            {FirebaseVisionBarcode.FORMAT_CODABAR, BarcodeFormat.CODABAR},
            {FirebaseVisionBarcode.FORMAT_DATA_MATRIX, BarcodeFormat.DATA_MATRIX},
            {FirebaseVisionBarcode.FORMAT_EAN_13, BarcodeFormat.EAN_13},
            {FirebaseVisionBarcode.FORMAT_EAN_8, BarcodeFormat.EAN_8},
            {FirebaseVisionBarcode.FORMAT_ITF, BarcodeFormat.ITF},
            {FirebaseVisionBarcode.FORMAT_QR_CODE, BarcodeFormat.QR_CODE},
            {FirebaseVisionBarcode.FORMAT_UPC_A, BarcodeFormat.UPC_A},
            {FirebaseVisionBarcode.FORMAT_UPC_E, BarcodeFormat.UPC_E},
            {FirebaseVisionBarcode.FORMAT_PDF417, BarcodeFormat.PDF_417},
            {FirebaseVisionBarcode.FORMAT_AZTEC, BarcodeFormat.AZTEC},
    };

    private final MultiFormatReader leitor = new MultiFormatReader();

    public FirebaseVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options) {
        Map<DecodeHintType, Object> dicas = new EnumMap<>(DecodeHintType.class);
        EnumSet<BarcodeFormat> formatos = EnumSet.noneOf(BarcodeFormat.class);
        for (Object[] f : FORMATOS) {
            if (options.getBarcodeFormats() == 0 || (options.getBarcodeFormats() & (Integer) f[0]) != 0) {
                formatos.add((BarcodeFormat) f[1]);
            }
        }
        dicas.put(DecodeHintType.POSSIBLE_FORMATS, formatos);
        dicas.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        leitor.setHints(dicas);
    }

    /**
     * In this stub it decodes on the calling thread and returns a Task that is already complete,
     * holding at most one bar code because MultiFormatReader gives a single result. The ML Kit
     * detector finishes its Task asynchronously and can report every code in the image.
     */
    public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        List<FirebaseVisionBarcode> lista = new ArrayList<>();
        Bitmap bmp = image.getBitmap();
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        try {
            Result r = leitor.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels))));
            lista.add(new FirebaseVisionBarcode(r.getText(), formatoFirebase(r.getBarcodeFormat()), caixa(r)));
        } catch (NotFoundException e) {
            // no bar code in this image: an empty list, as the detector gives
        } finally {
            leitor.reset();
        }
        return Tasks.forResult(lista);
    }

    private static int formatoFirebase(BarcodeFormat formato) {
        for (Object[] f : FORMATOS) {
            if (f[1] == formato) {
                return (Integer) f[0];
            }
        }
        return FirebaseVisionBarcode.FORMAT_UNKNOWN;
    }

    /**
     * The box spans only ZXing's result points. For one-dimensional codes those points lie on one
     * scan row, so the box can have zero height, unlike the full outline ML Kit reports.
     */
    private static Rect caixa(Result r) {
        ResultPoint[] pontos = r.getResultPoints();
        if (pontos == null || pontos.length == 0) {
            return null;
        }
        float esq = Float.MAX_VALUE, topo = Float.MAX_VALUE, dir = 0, base = 0;
        for (ResultPoint p : pontos) {
            if (p == null) {
                continue;
            }
            esq = Math.min(esq, p.getX());
            topo = Math.min(topo, p.getY());
            dir = Math.max(dir, p.getX());
            base = Math.max(base, p.getY());
        }
        return new Rect((int) esq, (int) topo, (int) dir, (int) base);
    }

    @Override
    public void close() throws IOException {
        leitor.reset();
    }
}
