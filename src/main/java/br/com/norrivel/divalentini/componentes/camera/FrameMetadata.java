package br.com.norrivel.divalentini.componentes.camera;

/**
 * Size and rotation of one camera frame handed to a vision processor.
 */
public class FrameMetadata {

    private final int largura;
    private final int altura;
    private final int rotacao;

    public FrameMetadata(int largura, int altura, int rotacao) {
        this.largura = largura;
        this.altura = altura;
        this.rotacao = rotacao;
    }

    public int getLargura() {
        return largura;
    }

    public int getAltura() {
        return altura;
    }

    public int getRotacao() {
        return rotacao;
    }
}
