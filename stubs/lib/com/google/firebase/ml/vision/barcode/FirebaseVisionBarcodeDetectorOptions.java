/*
 * STAND-IN for Firebase ML Kit Vision's FirebaseVisionBarcodeDetectorOptions (see FirebaseVision): the formats to
 * look for (bits of the FirebaseVisionBarcode FORMAT_ constants; 0 = all).
 */
package com.google.firebase.ml.vision.barcode;

public class FirebaseVisionBarcodeDetectorOptions {

    private final int formatos;

    private FirebaseVisionBarcodeDetectorOptions(int formatos) {
        this.formatos = formatos;
    }

    public int getBarcodeFormats() {
        return formatos;
    }

    public static class Builder {
        private int formatos = FirebaseVisionBarcode.FORMAT_ALL_FORMATS;

        public Builder setBarcodeFormats(int formato, int... maisFormatos) {
            formatos = formato;
            for (int f : maisFormatos) {
                formatos |= f;
            }
            return this;
        }

        public FirebaseVisionBarcodeDetectorOptions build() {
            return new FirebaseVisionBarcodeDetectorOptions(formatos);
        }
    }
}
