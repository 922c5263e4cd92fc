/*
 * Data holder for an id, a description and a URL.
 */
package br.com.norrivel.divalentini.model

class Fonte {

    var idFonte: Long = 0
    var descricao: String? = null
    var urlFonte: String? = null
}
