/*
 * STAND-IN (part of the web-service replacement, see Servidor): the start and the shell: home, services grid, updates, polls and push.
 */
package stubws;

final class EndpointsInicio {

    private EndpointsInicio() {
    }

    static void registra(Servidor s) {
    }
}
