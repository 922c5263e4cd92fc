/*
 * Receives the barcodes found in one processed frame, and only when at least one was found.
 */
package br.com.norrivel.divalentini.componentes;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;

import java.util.List;

public interface BarcodeDetectorCallback {
    void onDetectedBarcode(List<FirebaseVisionBarcode> barcodes);
}
