/*
 * FrameLayout that draws a page turn over its children. setCurlFactor places a straight fold line,
 * mirrors the page corners across it, and builds a clip path and a flap path. dispatchDraw clips
 * the children to one side of the fold. For negative factors only, it also paints the folded flap
 * as a white shape with a black outline. The paths sit in fields that both methods share, so the
 * drawing shows the last factor set. setCurlFactor must run after layout so the geometry matches
 * the view size.
 */
package br.com.norrivel.divalentini.componentes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A page-curl that can be applied to any view.
 * <p>
 * It wraps the content it's supposed to curl into itself and draws the decoration.
 */
public class PageCurlFrameLayout extends FrameLayout implements PageCurl {


    private Paint mCurlFillPaint;
    private Paint mCurlStrokePaint;

    // this is the top or bottom fold
    private PointF mBottomFold = new PointF();
    private PointF mTopFold = new PointF();

    private PointF mBottomFoldTip = new PointF(); // edge of page that gets displayed below/above the top/bottom fold
    private PointF mTopFoldTip = new PointF(); // edge of page that gets displayed below/above the top/bottom fold

    private Path mCurlPath;
    private Path mClipPath;

    /**
     * Raw factor before remapping. dispatchDraw uses its sign and checks for the exact values 0, 1
     * and -1.
     */
    private float mCurl;

    public PageCurlFrameLayout(Context context) {
        super(context);
        init();
    }

    public PageCurlFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PageCurlFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PageCurlFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mCurlStrokePaint = new Paint();
        mCurlStrokePaint.setStyle(Paint.Style.STROKE);
        mCurlStrokePaint.setStrokeWidth(3f);
        mCurlStrokePaint.setColor(Color.BLACK);

        mCurlFillPaint = new Paint();
        mCurlFillPaint.setStyle(Paint.Style.FILL);
        mCurlFillPaint.setColor(Color.WHITE);


        mCurlPath = new Path();
        mClipPath = new Path();

    }

    @Override
    public void setCurlFactor(float f) {
        mCurl = f;
        // negative values curl the left page
        boolean left = f < 0;
        // Negative factors are shifted into [0,1] so they reuse the same fold math; for example
        // -0.25 becomes 0.75. The sign stays in left, which picks the clip side.
        if (left && f != 0) {
            // map [-1;0] to [0;1]
            f = f + 1;
        }

        // Width and height are 0 before layout, which collapses every point to the origin.
        int w = getWidth();
        int h = getHeight();

        // The bottom fold lies on the bottom edge at w*f; for w=100, h=200, f=0.75 it is (75,200).
        mBottomFold.x = w * f;
        mBottomFold.y = h;

        // Past the middle, the fold line meets the right edge, found by similar triangles:
        // t=(100-75)*200/75≈66.7, so the top fold is (100,133.3). Otherwise it meets the top edge
        // at twice the bottom x. w/2 is integer division.
        if (mBottomFold.x > w / 2) {
            mTopFold.x = w;
            float t = (w - mBottomFold.x) * h / mBottomFold.x;
            mTopFold.y = h - t;
        } else {
            // straight line in case the bottom fold is at the outer edge of the screen
            mTopFold.x = mBottomFold.x * 2;
            mTopFold.y = 0;
        }

        // a is twice the fold line's angle to the bottom edge, which is the rotation that mirrors
        // a point across the fold: here atan(66.7/25)≈1.21, so a≈2.42 rad.
        double a = Math.atan((h - mTopFold.y) / (mTopFold.x - mBottomFold.x)) * 2;
        double sina = Math.sin(a);
        double cosa = Math.cos(a);
        double d = (w - mBottomFold.x);

        // Mirrors the bottom-right corner across the fold, keeping its distance d=25 from the
        // bottom fold: (75+25·cos a, 200-25·sin a)≈(56.2,183.6).
        mBottomFoldTip.x = (float) (mBottomFold.x + d * cosa);
        mBottomFoldTip.y = (float) (h - d * sina);

        // When the top fold is on the right edge the flap is a triangle, so its top tip equals the
        // top fold. Otherwise the top-right corner is mirrored the same way and lands above the
        // view, at negative y.
        if (mBottomFold.x > w / 2) {
            // a line when page is in the middle
            mTopFoldTip.x = mTopFold.x;
            mTopFoldTip.y = mTopFold.y;
        } else {
            d = (w - mTopFold.x);
            mTopFoldTip.x = (float) (mTopFold.x + d * cosa);
            mTopFoldTip.y = (float) -(d * sina);
        }

        mClipPath.reset();
        // The left branch keeps the region holding the left edge, adding the top-right corner when
        // the fold meets the right edge. The other branch keeps the region on the bottom-right
        // corner's side, adding the top-right corner when the fold meets the top edge.
        if (left) {
            mClipPath.moveTo(0, 0);
            if (mTopFold.y != 0) {
                mClipPath.lineTo(w, 0);
            }
            mClipPath.lineTo(mTopFold.x, mTopFold.y);
            mClipPath.lineTo(mBottomFold.x, mBottomFold.y);
            mClipPath.lineTo(0, h);
        } else {
            mClipPath.moveTo(w, h);
            if (mTopFold.y == 0) {
                mClipPath.lineTo(w, 0);
            }
            mClipPath.lineTo(mTopFold.x, mTopFold.y);
            mClipPath.lineTo(mBottomFold.x, mBottomFold.y);
        }
        mClipPath.close();

        // The flap outline runs from the bottom fold to the mirrored bottom corner, the top tip,
        // and back to the top fold.
        mCurlPath.reset();
        mCurlPath.moveTo(mBottomFold.x, mBottomFold.y);
        mCurlPath.lineTo(mBottomFoldTip.x, mBottomFoldTip.y);
        mCurlPath.lineTo(mTopFoldTip.x, mTopFoldTip.y);
        mCurlPath.lineTo(mTopFold.x, mTopFold.y);
        mCurlPath.close();

        // invalidate makes dispatchDraw run again with the new paths.
        invalidate();
    }

    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // At 0, 1 and -1 the clip is skipped and the children draw in full. At 1 and -1 the fold
        // collapses onto a corner or edge and the clip area would be empty.
        if (mCurl != 0f && mCurl != 1f && mCurl != -1f) {
            canvas.clipPath(mClipPath);
        }
        super.dispatchDraw(canvas);
        // Restoring before the flap is drawn keeps the flap from being clipped to the page area.
        canvas.restore();
        // Only negative factors paint the flap; positive ones only clip.
        if (mCurl < 0) {
            canvas.drawPath(mCurlPath, mCurlFillPaint);
            canvas.drawPath(mCurlPath, mCurlStrokePaint);
        }
    }
}
