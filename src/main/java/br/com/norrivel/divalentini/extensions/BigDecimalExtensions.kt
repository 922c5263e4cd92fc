package br.com.norrivel.divalentini.extensions

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * BigDecimal extensions. Callers import parseString or call
 * BigDecimalExtensions.parseString(valor, ...).
 */
object BigDecimalExtensions {

    /**
     * The number with separadorDecimal and thousands grouped by the other mark ('.' when the
     * decimal is ','), rounded half up to casasDecimais. With fillZeroDecimal the decimals are
     * always shown (0 gives "0,00"), without it trailing zeros are dropped (2.50 gives "2,5").
     * A null value gives null.
     */
    fun BigDecimal?.parseString(separadorDecimal: Char = ',', casasDecimais: Int = 2, fillZeroDecimal: Boolean = false): String? {
        if (this == null) {
            return null
        }
        val simbolos = DecimalFormatSymbols(Locale.ROOT)
        simbolos.decimalSeparator = separadorDecimal
        simbolos.groupingSeparator = if (separadorDecimal == ',') '.' else ','

        val casas = if (casasDecimais < 0) 0 else casasDecimais
        val padrao = StringBuilder("#,##0")
        if (casas > 0) {
            padrao.append('.')
            for (i in 0 until casas) {
                padrao.append(if (fillZeroDecimal) '0' else '#')
            }
        }

        val formato = DecimalFormat(padrao.toString(), simbolos)
        formato.roundingMode = RoundingMode.HALF_UP
        return formato.format(this.setScale(casas, RoundingMode.HALF_UP))
    }

    @JvmName("parseStringDe")
    fun parseString(valor: BigDecimal?, separadorDecimal: Char = ',', casasDecimais: Int = 2, fillZeroDecimal: Boolean = false): String? {
        return valor.parseString(separadorDecimal, casasDecimais, fillZeroDecimal)
    }
}
