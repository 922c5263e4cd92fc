package br.com.norrivel.divalentini.componentes;

/**
 * Interface representing a page-curl. Any implementation can be used
 * to display an animation while the user turns a page.
 */
public interface PageCurl {
    /**
     * @param degree 1 for a completely turned page, -1 for the left-most position.
     */
    void setCurlFactor(float degree);
}
