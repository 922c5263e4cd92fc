/*
 * STAND-IN (part of the web-service replacement, see Servidor): dashboard, sales reports, goals and receivables.
 */
package stubws;

final class EndpointsVendas {

    private EndpointsVendas() {
    }

    static void registra(Servidor s) {
    }
}
