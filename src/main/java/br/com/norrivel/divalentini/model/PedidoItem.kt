package br.com.norrivel.divalentini.model

/**
 * One product line of an order, with its sizes. The flag is read both as faturado and as
 * isFaturado.
 */
class PedidoItem {
    var id: Int = 0
    var produto: Produto = Produto()
    var qtd: Int = 0
    var grade: List<Grade> = ArrayList()
    var faturado: Boolean = false

    val isFaturado: Boolean
        get() = faturado
}
