package br.com.norrivel.divalentini.model

/**
 * A button of the services menu. idObjeto is the key that picks the screen it opens; qtd is the
 * badge count, null until an update arrives.
 */
class ObjetoMenu {
    var idObjeto: String = ""
    var titulo: String? = null
    var imagem: String? = null
    var qtd: Int? = null
}
