/*
 * Holds order and pair counts, a Double average term and two BigDecimal average prices, all zero
 * by default.
 */
package br.com.norrivel.divalentini.model.dashboard

import java.math.BigDecimal

data class VendasGerais(
        var qtdPedidos: Int = 0,
        var qtdPares: Int = 0,
        var prazoMedio: Double = 0.0,
        var precoMedioBruto: BigDecimal = BigDecimal(0),
        var precoMedioLiquido: BigDecimal = BigDecimal(0)
)
