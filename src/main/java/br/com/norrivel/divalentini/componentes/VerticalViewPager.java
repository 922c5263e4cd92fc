package br.com.norrivel.divalentini.componentes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that pages up and down: each page is slid vertically in place of the horizontal move, and touch
 * events are handed to the ViewPager with x and y swapped, so a vertical swipe turns the page.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(@NonNull Context context) {
        this(context, null);
    }

    public VerticalViewPager(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new TransformadorVertical());
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private static final class TransformadorVertical implements ViewPager.PageTransformer {
        @Override
        public void transformPage(@NonNull View page, float position) {
            if (position < -1 || position > 1) {
                page.setAlpha(0f);
            } else {
                page.setAlpha(1f);
                // Cancels the horizontal slide and moves the page vertically instead.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(position * page.getHeight());
            }
        }
    }

    /**
     * Swaps the x and y of a touch event, scaled to the view's size.
     */
    private MotionEvent trocaXY(MotionEvent ev) {
        float largura = getWidth();
        float altura = getHeight();
        if (largura > 0 && altura > 0) {
            float novoX = (ev.getY() / altura) * largura;
            float novoY = (ev.getX() / largura) * altura;
            ev.setLocation(novoX, novoY);
        }
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean interceptou = super.onInterceptTouchEvent(trocaXY(ev));
        trocaXY(ev);
        return interceptou;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(trocaXY(ev));
    }
}
