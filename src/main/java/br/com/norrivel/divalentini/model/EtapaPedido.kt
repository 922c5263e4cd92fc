package br.com.norrivel.divalentini.model

import java.util.Calendar

/**
 * One step in an order's progress. The flag is read both as concluida and as isConcluida.
 */
class EtapaPedido {
    var id: Int = 0
    var concluida: Boolean = false
    var data: Calendar? = null
    var titulo: String? = null
    var descricao: String = ""

    val isConcluida: Boolean
        get() = concluida
}
