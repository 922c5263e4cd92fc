/*
 * STAND-IN (part of the web-service replacement, see Servidor): registration, profile, user management, company picker and chat.
 */
package stubws;

final class EndpointsCadastro {

    private EndpointsCadastro() {
    }

    static void registra(Servidor s) {
    }
}
