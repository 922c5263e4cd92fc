package br.com.norrivel.divalentini.model

/**
 * A reward that can be exchanged for points. isUsaTamanho asks for a size when redeeming.
 */
class Premio {
    var id: Int = 0
    var nome: String? = null
    var pontos: Int = 0
    var quantidade: Int = 0
    var isUsaTamanho: Boolean = false
    var imagem: String? = null
}
