/*
 * STAND-IN (part of the web-service replacement, see Servidor): the post editor (Poste Mais), galleries, training and requests.
 */
package stubws;

final class EndpointsPosteMais {

    private EndpointsPosteMais() {
    }

    static void registra(Servidor s) {
    }
}
