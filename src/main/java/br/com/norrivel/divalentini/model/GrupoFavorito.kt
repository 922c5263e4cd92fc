package br.com.norrivel.divalentini.model

/**
 * A named group of favourite products.
 */
class GrupoFavorito {
    var id: Int = 0
    var titulo: String? = null
    var produtos: MutableList<Produto>? = null
}
