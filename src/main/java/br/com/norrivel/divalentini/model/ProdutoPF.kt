package br.com.norrivel.divalentini.model

/**
 * A product that can be placed on a post template.
 */
class ProdutoPF {
    var idProduto: Long = 0
    var titulo: String? = null
    var urlImagem: String? = null
    var idTema: Long = 0
}
