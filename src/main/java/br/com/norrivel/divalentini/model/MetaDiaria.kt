/*
 * Data holder of five BigDecimal amounts and an Int dia, all zero by default, so no-argument
 * construction works.
 */
package br.com.norrivel.divalentini.model

import java.math.BigDecimal

data class MetaDiaria(var qtd: BigDecimal = BigDecimal.ZERO,
                      var qtdCliente: BigDecimal = BigDecimal.ZERO,
                      var qtdPE: BigDecimal = BigDecimal.ZERO,
                      var meta: BigDecimal = BigDecimal.ZERO,
                      var metaPE: BigDecimal = BigDecimal.ZERO,
                      var dia: Int = 0)
