/*
 * STAND-IN (part of the web-service replacement, see Servidor): catalogue, highlights, quick purchase, carts, favourites, orders and ready stock.
 */
package stubws;

final class EndpointsCatalogo {

    private EndpointsCatalogo() {
    }

    static void registra(Servidor s) {
    }
}
