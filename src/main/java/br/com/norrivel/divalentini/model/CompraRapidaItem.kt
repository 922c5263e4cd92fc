/*
 * Data holder tying an item to campaign and category ids, with a price starting at zero, sales and
 * sequence counters, an image URL and its products.
 */
package br.com.norrivel.divalentini.model

import java.math.BigDecimal
import java.util.ArrayList
import java.util.Calendar

class CompraRapidaItem {

    var idCompraRapidaItem: Long = 0
    var idCampanha: Long = 0
    var idCategoria: Long = 0
    var favorito = false
    var titulo: String? = null
    var descricao: String? = null
    var qtdVendas: Int = 0
    var sequencia: Int = 0
    var preco = BigDecimal(0)
    var dataInsercao: Calendar? = null
    var urlImagem: String? = null
    var produtos = ArrayList<Produto>()
}
