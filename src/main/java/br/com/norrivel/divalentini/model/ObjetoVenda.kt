/*
 * Holds a periodo that must always be passed, though it may be null, and two BigDecimal amounts
 * defaulting to zero.
 */
package br.com.norrivel.divalentini.model

import java.math.BigDecimal

data class ObjetoVenda  (var periodo: String?,
                         var qtdMeta: BigDecimal = BigDecimal.ZERO,
                         var qtdVendida: BigDecimal = BigDecimal.ZERO)
