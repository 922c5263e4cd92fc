package br.com.norrivel.divalentini.model

import java.math.BigDecimal
import java.util.Calendar

/**
 * A bill (título) to be paid. id is a Long, since lists use it as the stable item id.
 */
class Titulo {
    var id: Long = 0
    var empresa: Empresa = Empresa()
    var valor: BigDecimal = BigDecimal.ZERO
    var titulo: String? = null
    var vencimento: Calendar = Calendar.getInstance()
    /**
     * Days overdue; only the overdue listing fills it.
     */
    var dias: Int = 0
}
