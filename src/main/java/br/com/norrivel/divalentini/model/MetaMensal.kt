/*
 * Data holder pairing two zero-defaulted BigDecimal amounts with an Int mes.
 */
package br.com.norrivel.divalentini.model

import java.math.BigDecimal

data class MetaMensal(var qtd: BigDecimal = BigDecimal.ZERO,
                      var meta: BigDecimal = BigDecimal.ZERO,
                      var mes: Int = 0)
