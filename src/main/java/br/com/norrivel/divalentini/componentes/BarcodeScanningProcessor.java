/*
 * Runs camera frames through a Firebase ML Kit barcode detector, then draws each result and passes
 * it to a callback. It overrides the detection, success, failure and stop hooks of
 * VisionProcessorBase. The detector is fixed at construction, either with default options or
 * limited to one format, and this processor owns it. A successful frame is drawn as one
 * BarcodeGraphic per barcode on the overlay, and any non-empty result is also handed to the
 * callback.
 */
package br.com.norrivel.divalentini.componentes;

import android.util.Log;

import androidx.annotation.NonNull;

import br.com.norrivel.divalentini.componentes.camera.FrameMetadata;
import br.com.norrivel.divalentini.componentes.camera.GraphicOverlay;

import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.IOException;
import java.util.List;

public class BarcodeScanningProcessor extends VisionProcessorBase<List<FirebaseVisionBarcode>> {

  private static final String TAG = "BarcodeScanProc";

  private final FirebaseVisionBarcodeDetector detector;
  /**
   * May be null; in that case results are only drawn on the overlay.
   */
  private BarcodeDetectorCallback detectorCallback;


  public BarcodeScanningProcessor(BarcodeDetectorCallback detectorCallback) {
      this.detector = FirebaseVision.getInstance().getVisionBarcodeDetector();
      this.detectorCallback = detectorCallback;
  }

  /**
   * format goes to setBarcodeFormats, so it is a FirebaseVisionBarcode format constant that limits
   * which symbologies the detector decodes.
   */
  public BarcodeScanningProcessor(int format, BarcodeDetectorCallback detectorCallback) {

      FirebaseVisionBarcodeDetectorOptions.Builder builder = new FirebaseVisionBarcodeDetectorOptions.Builder();
      builder.setBarcodeFormats(format);

      this.detector = FirebaseVision.getInstance().
              getVisionBarcodeDetector(builder.build());

      this.detectorCallback = detectorCallback;
  }

  @Override
  public void stop() {
    // Closing releases the detector. An IOException is only logged, so callers of stop never see
    // it.
    try {
      detector.close();
    } catch (IOException e) {
      Log.e(TAG, "Exception thrown while trying to close Barcode Detector: " + e);
    }
  }

  @Override
  protected Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
    return detector.detectInImage(image);
  }

  @Override
  protected void onSuccess(
      @NonNull List<FirebaseVisionBarcode> barcodes,
      @NonNull FrameMetadata frameMetadata,
      @NonNull GraphicOverlay graphicOverlay) {
    // The overlay is cleared first, then one BarcodeGraphic is added per barcode. An empty list
    // leaves a cleared overlay and makes no callback.
    graphicOverlay.clear();
    for (int i = 0; i < barcodes.size(); ++i) {
      FirebaseVisionBarcode barcode = barcodes.get(i);
      BarcodeGraphic barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode);
      graphicOverlay.add(barcodeGraphic);
    }

      // The callback fires for every frame that yields at least one barcode, so a code held in
      // view is reported again on each such frame.
      if (barcodes.size() > 0) {
          if (detectorCallback != null) {
              detectorCallback.onDetectedBarcode(barcodes);
          }
      }
  }

  @Override
  protected void onFailure(@NonNull Exception e) {
    // Failures are only logged; the overlay is not touched here.
    Log.e(TAG, "Barcode detection failed " + e);
  }
}
