package br.com.norrivel.divalentini.componentes;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import br.com.norrivel.divalentini.componentes.camera.FrameMetadata;
import br.com.norrivel.divalentini.componentes.camera.GraphicOverlay;

/**
 * Base of the camera frame processors: runs the detector on a frame and hands the result (or the failure) to the
 * subclass. A frame is ignored while the previous one is still being processed.
 *
 * @param <T> what the detector returns
 */
public abstract class VisionProcessorBase<T> {

    private boolean processando = false;

    /**
     * Processes one frame (a camera preview frame turned into a bitmap).
     */
    public synchronized void process(Bitmap quadro, int rotacao, GraphicOverlay graphicOverlay) {
        if (processando) {
            return;
        }
        processando = true;
        final FrameMetadata metadata = new FrameMetadata(quadro.getWidth(), quadro.getHeight(), rotacao);
        detectInImage(FirebaseVisionImage.fromBitmap(quadro))
                .addOnSuccessListener(resultado -> {
                    fimProcessamento();
                    onSuccess(resultado, metadata, graphicOverlay);
                })
                .addOnFailureListener(e -> {
                    fimProcessamento();
                    onFailure(e);
                });
    }

    private synchronized void fimProcessamento() {
        processando = false;
    }

    /**
     * Stops the detector.
     */
    public abstract void stop();

    protected abstract Task<T> detectInImage(FirebaseVisionImage image);

    protected abstract void onSuccess(@NonNull T results, @NonNull FrameMetadata frameMetadata,
                                      @NonNull GraphicOverlay graphicOverlay);

    protected abstract void onFailure(@NonNull Exception e);
}
