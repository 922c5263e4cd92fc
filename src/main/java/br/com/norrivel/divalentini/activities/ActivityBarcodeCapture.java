package br.com.norrivel.divalentini.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;

import java.io.ByteArrayOutputStream;
import java.util.List;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.componentes.BarcodeDetectorCallback;
import br.com.norrivel.divalentini.componentes.BarcodeScanningProcessor;
import br.com.norrivel.divalentini.componentes.camera.GraphicOverlay;

/**
 * Reads a bar code with the camera. Each preview frame goes to a BarcodeScanningProcessor limited to the format
 * in the extra "formato_barcode" (Firebase format bits; 0 or absent = any); the first code read is returned as
 * the extra "codigo_de_barras" with RESULT_OK.
 */
public class ActivityBarcodeCapture extends AppCompatActivity implements BarcodeDetectorCallback, SurfaceHolder.Callback {

    private static final int PERMISSAO_CAMERA = 1;

    private BarcodeScanningProcessor processador;
    private GraphicOverlay graphicOverlay;
    private SurfaceView surfaceView;
    private Camera camera;
    private boolean entregue = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        surfaceView = new SurfaceView(this);
        graphicOverlay = new GraphicOverlay(this);
        container.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(graphicOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(container);

        int formato = getIntent().getIntExtra("formato_barcode", 0);
        processador = formato == 0 ? new BarcodeScanningProcessor(this) : new BarcodeScanningProcessor(formato, this);
        surfaceView.getHolder().addCallback(this);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSAO_CAMERA);
        }
    }

    /**
     * Hands one camera frame to the processor; a code read in it ends the screen.
     */
    public void processaQuadro(Bitmap quadro) {
        processador.process(quadro, 0, graphicOverlay);
    }

    @Override
    public void onDetectedBarcode(List<FirebaseVisionBarcode> barcodes) {
        if (entregue || barcodes.isEmpty() || barcodes.get(0).getRawValue() == null) {
            return;
        }
        entregue = true;
        Intent intent = new Intent();
        intent.putExtra("codigo_de_barras", barcodes.get(0).getRawValue());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSAO_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                abreCamera(surfaceView.getHolder());
            } else {
                Toast.makeText(this, R.string.permissao_negada, Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        abreCamera(holder);
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        fechaCamera();
    }

    @SuppressWarnings("deprecation")
    private void abreCamera(SurfaceHolder holder) {
        if (camera != null || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            camera = Camera.open();
            if (camera == null) {
                return;
            }
            camera.setPreviewDisplay(holder);
            camera.setDisplayOrientation(90);
            camera.setPreviewCallback((dados, cam) -> {
                // Preview frames come as NV21: turned into a bitmap for the processor.
                Camera.Size tamanho = cam.getParameters().getPreviewSize();
                YuvImage yuv = new YuvImage(dados, ImageFormat.NV21, tamanho.width, tamanho.height, null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                yuv.compressToJpeg(new Rect(0, 0, tamanho.width, tamanho.height), 90, out);
                byte[] jpeg = out.toByteArray();
                Bitmap quadro = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                if (quadro != null) {
                    processaQuadro(quadro);
                }
            });
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            fechaCamera();
        }
    }

    @SuppressWarnings("deprecation")
    private void fechaCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        fechaCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        processador.stop();
    }
}
