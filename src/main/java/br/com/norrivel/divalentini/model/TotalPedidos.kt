/*
 * Holds an order count, zero by default, and an optional total value.
 */
package br.com.norrivel.divalentini.model

import java.math.BigDecimal

data class TotalPedidos(
    var quantidade: Int = 0,
    var valorTotal: BigDecimal? = null
)
