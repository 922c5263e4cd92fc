/*
 * Custom view that paints a chevron separator. The left triangle gets one color, the rest of the
 * view a second color, and a line along the triangle's two inner edges a third. Colors and line
 * width come from the BloquinhoSeparadorView styleable attributes or from the setters. The width
 * is converted from dp to pixels before it is stored. onDraw reads these fields on each pass and
 * reuses one Path and one Paint kept in static fields, which every instance shares and which are
 * created on the first draw. The setters only store values; the next draw uses them.
 */
package br.com.norrivel.divalentini.componentes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import br.com.norrivel.divalentini.R;

public class BloquinhoSeparadorView extends View {

    private int corEsquerda = Color.GRAY;
    private int corDireita = Color.LTGRAY;
    private int corLinha = Color.WHITE;
    /**
     * Holds pixels, not dp. Every constructor and setTamanhoLinha convert the dp value, so the
     * default 3 becomes 6 px at density 2.
     */
    private int tamanhoLinha = 3;

    /**
     * Static, so all instances share one Path and one Paint, and each draw sets the style, color
     * and width again.
     */
    private static Path caminho;
    private static Paint pincel;

    public BloquinhoSeparadorView(Context context) {
        super(context);
        this.tamanhoLinha = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.tamanhoLinha, getResources().getDisplayMetrics());
    }

    public BloquinhoSeparadorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Both default style arguments are 0. Attributes that are not set fall back to the current
        // field values, which are passed as the defaults to getColor and getInteger.
        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.BloquinhoSeparadorView,
                0, 0);

        try {
            corEsquerda = a.getColor(R.styleable.BloquinhoSeparadorView_corEsquerda, corEsquerda);
            corDireita = a.getColor(R.styleable.BloquinhoSeparadorView_corDireita, corDireita);
            corLinha = a.getColor(R.styleable.BloquinhoSeparadorView_corLinha, corLinha);
            // Read as a plain integer in dp and converted on the next line; for example 2 at
            // density 3 gives 6 px, and the int cast drops any fractional pixel.
            tamanhoLinha = a.getInteger(R.styleable.BloquinhoSeparadorView_tamanhoLinha, tamanhoLinha);
            tamanhoLinha = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tamanhoLinha, getResources().getDisplayMetrics());

        } finally {
            // Recycling in finally returns the TypedArray even if a lookup throws.
            a.recycle();
        }
    }

    public BloquinhoSeparadorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // defStyle is passed as both the default style attribute and the default style resource.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.BloquinhoSeparadorView,
                defStyle, defStyle);

        try {
            corEsquerda = a.getColor(R.styleable.BloquinhoSeparadorView_corEsquerda, corEsquerda);
            corDireita = a.getColor(R.styleable.BloquinhoSeparadorView_corDireita, corDireita);
            corLinha = a.getColor(R.styleable.BloquinhoSeparadorView_corLinha, corLinha);
            tamanhoLinha = a.getInteger(R.styleable.BloquinhoSeparadorView_tamanhoLinha, tamanhoLinha);
            tamanhoLinha = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tamanhoLinha, getResources().getDisplayMetrics());

        } finally {
            a.recycle();
        }
    }


    /**
     * GETTERS E SETTERS
     */

    public int getCorEsquerda() {
        return corEsquerda;
    }

    public void setCorEsquerda(int corEsquerda) {
        this.corEsquerda = corEsquerda;
    }

    public int getCorDireita() {
        return corDireita;
    }

    public void setCorDireita(int corDireita) {
        this.corDireita = corDireita;
    }

    public int getCorLinha() {
        return corLinha;
    }

    public void setCorLinha(int corLinha) {
        this.corLinha = corLinha;
    }

    /**
     * Returns pixels while setTamanhoLinha takes dp, so passing this value back to the setter
     * scales it a second time.
     */
    public int getTamanhoLinha() {
        return tamanhoLinha;
    }

    public void setTamanhoLinha(int tamanhoLinha) {
        tamanhoLinha = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tamanhoLinha, getResources().getDisplayMetrics());
        this.tamanhoLinha = tamanhoLinha;
    }


    @Override
    protected void onDraw(Canvas canvas) {

        // Integer halves give the chevron point; for a 40x20 px view it is (20,10).
        int meioDaLargura = this.getWidth() / 2;
        int meioDaAltura = this.getHeight() / 2;

        //criar a pincel e o caminho
        if (pincel == null){
            pincel = new Paint();
        }
        if (caminho == null){
            caminho = new Path();
        }

        // Colocar a cor esquerda
        caminho.moveTo(0, 0);
        // Left triangle runs from (0,0) to the midpoint to (0,height). FILL_AND_STROKE with the
        // line width makes the fill spread half that width past its edges.
        caminho.lineTo(meioDaLargura, meioDaAltura);
        caminho.lineTo(0, getHeight());
        caminho.close();

        pincel.setStyle(Paint.Style.FILL_AND_STROKE);
        pincel.setColor(corEsquerda);
        pincel.setStrokeWidth(tamanhoLinha);

        canvas.drawPath(caminho, pincel);

        // Colocar a cor direita
        caminho.reset();
        // The second shape is the whole rectangle minus the left triangle: from (0,0) to the
        // midpoint, down to (0,height), along the bottom and right edges, then back along the top.
        caminho.moveTo(0, 0);
        caminho.lineTo(meioDaLargura, meioDaAltura);
        caminho.lineTo(0, getHeight());
        caminho.lineTo(getWidth(), getHeight());
        caminho.lineTo(getWidth(), 0);
        caminho.close();

        pincel.setColor(corDireita);
        canvas.drawPath(caminho, pincel);

        // Colocar a cor da linha
        caminho.reset();
        // Left open on purpose, so the stroke traces only the two inner edges and not the left
        // border.
        caminho.moveTo(0, 0);
        caminho.lineTo(meioDaLargura, meioDaAltura);
        caminho.lineTo(0, getHeight());

        // The stroke width set above still applies, so the line is tamanhoLinha pixels wide.
        pincel.setStyle(Paint.Style.STROKE);
        pincel.setColor(corLinha);
        canvas.drawPath(caminho, pincel);
    }

}
