package br.com.norrivel.divalentini.componentes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Avatar image drawn inside a circle: whatever the image (Glide, setImageBitmap,
 * setImageResource), only the circle centred in the view is painted, with the diameter of the
 * view's smaller side.
 */
public class RoundedImageView extends AppCompatImageView {

    private final Path circulo = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        circulo.reset();
        circulo.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (circulo.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        int salvo = canvas.save();
        canvas.clipPath(circulo);
        super.onDraw(canvas);
        canvas.restoreToCount(salvo);
    }
}
