package br.com.norrivel.divalentini.model

import java.math.BigDecimal

/**
 * A seller in the sales ranking. porcentagem starts at zero, not null, so it can be compared and
 * drawn without a null check.
 */
class Pessoa {
    var id: Int = 0
    var nome: String? = null
    var avatar: String? = null
    /**
     * True for the logged-in seller's own entry.
     */
    var atual: Boolean = false
    var porcentagem: BigDecimal = BigDecimal.ZERO
}
