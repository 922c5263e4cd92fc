/*
 * A named group of contacts; contatos starts as an empty list.
 */
package br.com.norrivel.divalentini.model

class GrupoContato {
    var id: Int = 0
    var nome: String? = null
    var contatos: List<Contato> = ArrayList()
}
