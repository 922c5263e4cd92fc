/*
 * Fits one image whole and centred in the view, lets a pinch scale it between 1x and 4x around the
 * fingers, and lets one finger pan it while enlarged. A single Matrix holds the whole transform,
 * and mEscala tracks its zoom separately, so the two must always change together: ajusta resets
 * both, and onScale multiplies both by the same clamped factor. After every scale or pan, limita
 * shifts the matrix so the image either covers the view or stays centred. Touch events go to the
 * ScaleGestureDetector first, then drive panning and the double-tap check.
 */
package br.com.norrivel.divalentini.componentes;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView do visualizador em tela cheia: a imagem entra inteira na tela e pode ser ampliada com
 * o gesto de pinça (até 4x) e arrastada enquanto ampliada. Volta ao tamanho original com um toque
 * duplo.
 */
public class ZoomImageView extends AppCompatImageView {

    /**
     * Upper bound for mEscala, which measures zoom relative to the fitted size set by ajusta, not
     * to the drawable's own pixels.
     */
    private static final float ESCALA_MAXIMA = 4f;

    /**
     * Every change to this matrix is followed by setImageMatrix so the view redraws with it.
     */
    private final Matrix mMatriz = new Matrix();
    private final ScaleGestureDetector mDetectorEscala;
    /**
     * 1 means fitted; onScale keeps it within [1, ESCALA_MAXIMA], and onTouchEvent compares it
     * with 1 to allow panning and to hold the touch away from the parent.
     */
    private float mEscala = 1f;
    /**
     * Last pointer position, used as the origin of the next drag step.
     */
    private float mUltimoX;
    private float mUltimoY;
    /**
     * Event time of the previous ACTION_DOWN, compared with the next one to detect a double tap.
     */
    private long mUltimoToque;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type makes the view draw through mMatriz instead of fitting the image
        // itself.
        setScaleType(ScaleType.MATRIX);
        mDetectorEscala = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float fator = detector.getScaleFactor();
                // Clamps the accumulated zoom; for example, at 3.5x a detector factor of 1.5 would
                // give 5.25, which is clamped to 4.
                float nova = Math.max(1f, Math.min(ESCALA_MAXIMA, mEscala * fator));
                // Recomputes the factor actually applied so the matrix and mEscala stay in step: 4
                // / 3.5 ≈ 1.14 in that example, and 1 when already at a limit.
                fator = nova / mEscala;
                mEscala = nova;
                // Scaling about the focus point keeps the spot between the fingers fixed on
                // screen.
                mMatriz.postScale(fator, fator, detector.getFocusX(), detector.getFocusY());
                limita();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable needs a fresh fit; ajusta returns early until both the image size and the
        // view size are known.
        ajusta();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ajusta();
    }

    /** Centraliza a imagem inteira na view, sem ampliação. */
    private void ajusta() {
        Drawable d = getDrawable();
        // The fit needs a laid-out view and a positive intrinsic size; otherwise the current
        // matrix is kept.
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        // Resetting zoom together with the matrix is also how a double tap undoes any pinch.
        mEscala = 1f;
        // CENTER scales uniformly so the whole image fits, then centres it; a 2000x1000 image in a
        // 1000x1500 view becomes 1000x500 with its top at 500.
        mMatriz.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(mMatriz);
    }

    /** Não deixa a imagem ampliada sair da tela nem a menor ficar fora do centro. */
    private void limita() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        // Maps the drawable bounds through the matrix to find where the image lies on screen now.
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatriz.mapRect(r);
        float dx = 0;
        float dy = 0;
        // On each axis, an image no larger than the view is centred; a larger one has any edge
        // that moved inside the view pulled back to the border. For example, with a view 1000
        // wide, an image 2000 wide whose left edge is at 100 gets dx = -100.
        if (r.width() <= getWidth()) {
            dx = (getWidth() - r.width()) / 2f - r.left;
        } else if (r.left > 0) {
            dx = -r.left;
        } else if (r.right < getWidth()) {
            dx = getWidth() - r.right;
        }
        if (r.height() <= getHeight()) {
            dy = (getHeight() - r.height()) / 2f - r.top;
        } else if (r.top > 0) {
            dy = -r.top;
        } else if (r.bottom < getHeight()) {
            dy = getHeight() - r.bottom;
        }
        mMatriz.postTranslate(dx, dy);
        setImageMatrix(mMatriz);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first so that isInProgress is current when the pan logic
        // below runs.
        mDetectorEscala.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Two downs less than 300 ms apart count as a double tap and refit the image.
                if (event.getEventTime() - mUltimoToque < 300) {
                    ajusta();
                }
                mUltimoToque = event.getEventTime();
                mUltimoX = event.getX();
                mUltimoY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The position is updated even when no pan happens, so the first real drag step
                // does not jump.
                if (!mDetectorEscala.isInProgress() && event.getPointerCount() == 1 && mEscala > 1f) {
                    mMatriz.postTranslate(event.getX() - mUltimoX, event.getY() - mUltimoY);
                    limita();
                }
                mUltimoX = event.getX();
                mUltimoY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When one of two fingers lifts, the drag origin moves to the remaining finger
                // (index 1 if index 0 lifted, else 0), so the next move does not jump.
                int restante = event.getActionIndex() == 0 ? 1 : 0;
                mUltimoX = event.getX(restante);
                mUltimoY = event.getY(restante);
                break;
            default:
                break;
        }
        // Sem ampliação o toque segue para o ViewPager, que troca de página
        getParent().requestDisallowInterceptTouchEvent(mEscala > 1f);
        // Consuming every event keeps the later events of the gesture coming to this view.
        return true;
    }
}
