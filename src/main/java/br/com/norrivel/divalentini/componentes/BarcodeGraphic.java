package br.com.norrivel.divalentini.componentes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;

import br.com.norrivel.divalentini.componentes.camera.GraphicOverlay;

/**
 * Draws the box of a detected bar code and its value on the overlay.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private final FirebaseVisionBarcode barcode;
    private final Paint pincelBorda = new Paint();
    private final Paint pincelTexto = new Paint();

    public BarcodeGraphic(GraphicOverlay overlay, FirebaseVisionBarcode barcode) {
        super(overlay);
        this.barcode = barcode;
        pincelBorda.setColor(Color.WHITE);
        pincelBorda.setStyle(Paint.Style.STROKE);
        pincelBorda.setStrokeWidth(4f);
        pincelTexto.setColor(Color.WHITE);
        pincelTexto.setTextSize(48f);
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect caixa = barcode.getBoundingBox();
        if (caixa == null) {
            return;
        }
        canvas.drawRect(caixa, pincelBorda);
        if (barcode.getRawValue() != null) {
            canvas.drawText(barcode.getRawValue(), caixa.left, caixa.bottom, pincelTexto);
        }
    }
}
