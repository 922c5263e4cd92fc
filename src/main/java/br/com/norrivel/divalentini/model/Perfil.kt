/*
 * Mutable holder of two ids and two names; not a data class, so equality is by reference.
 */
package br.com.norrivel.divalentini.model

class Perfil {
    var idPerfil: Int = 0
    var idPerfilOriginal: Int? = null
    var nome: String? = null
    var nomeOriginal: String? = null
}
