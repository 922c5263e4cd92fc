/*
 * Mutable contact record: an id and optional name, address, email, phone and Instagram.
 */
package br.com.norrivel.divalentini.model

class Contato {
    var id: Int = 0
    var nome: String? = null
    var endereco: String? = null
    var email: String? = null
    var telefone: String? = null
    var instagram: String? = null
}
