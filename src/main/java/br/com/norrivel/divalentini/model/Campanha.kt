package br.com.norrivel.divalentini.model

/**
 * A sales campaign with its quick-buy products.
 */
class Campanha {
    var idCampanha: Long = 0
    var titulo: String? = null
    var descricao: String? = null
    var urlImagem: String? = null
    var produtos: List<CompraRapidaItem> = ArrayList()
}
