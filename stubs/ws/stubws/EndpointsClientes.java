/*
 * STAND-IN (part of the web-service replacement, see Servidor): clients and CRM, prospects, agenda, conversations and rewards.
 */
package stubws;

final class EndpointsClientes {

    private EndpointsClientes() {
    }

    static void registra(Servidor s) {
    }
}
