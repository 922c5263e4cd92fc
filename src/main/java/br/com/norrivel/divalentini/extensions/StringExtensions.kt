package br.com.norrivel.divalentini.extensions

import br.com.norrivel.divalentini.helper.StringUtils

import java.math.BigDecimal
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * String extensions. Callers import a member (import ...StringExtensions.parseBigDecimal) or open
 * the object with with(StringExtensions) { ... }.
 */
object StringExtensions {

    /**
     * "1234.5", "1234,5" and "1.234,56" all parse. When both separators appear, the last one is
     * the decimal separator. Blank or unparseable text gives null.
     */
    fun String?.parseBigDecimal(): BigDecimal? {
        var texto = this?.trim() ?: return null
        if (texto.isEmpty()) {
            return null
        }
        val ultimaVirgula = texto.lastIndexOf(',')
        val ultimoPonto = texto.lastIndexOf('.')
        if (ultimaVirgula > ultimoPonto) {
            // Vírgula decimal: os pontos são de milhar
            texto = texto.replace(".", "").replace(',', '.')
        } else if (ultimaVirgula >= 0) {
            // Ponto decimal: as vírgulas são de milhar
            texto = texto.replace(",", "")
        }
        return try {
            BigDecimal(texto)
        } catch (e: NumberFormatException) {
            null
        }
    }

    /**
     * Same as the extension, for callers that write StringExtensions.parseBigDecimal(texto).
     */
    @JvmName("parseBigDecimalDe")
    fun parseBigDecimal(texto: String?): BigDecimal? {
        return texto.parseBigDecimal()
    }

    /**
     * Strict parse with the given pattern; a date that does not exist ("31/02/2020") or text in
     * another pattern gives null.
     */
    fun String.toCalendar(formato: String): Calendar? {
        return try {
            val sdf = SimpleDateFormat(formato, Locale.getDefault())
            sdf.isLenient = false
            val calendar = Calendar.getInstance()
            calendar.time = sdf.parse(this.trim()) ?: return null
            calendar
        } catch (e: ParseException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * Date as the server stores it: "yyyy-MM-dd HH:mm:ss", also accepted with a "T" between date
     * and time, or the date alone. Anything else gives null.
     */
    fun String.toSQLiteCalendar(): Calendar? {
        val texto = this.trim().replace('T', ' ')
        return texto.toCalendar("yyyy-MM-dd HH:mm:ss")
                ?: texto.toCalendar("yyyy-MM-dd HH:mm")
                ?: texto.toCalendar("yyyy-MM-dd")
    }

    /**
     * Each word with its first letter in upper case and the rest in lower case:
     * "linhas de produto" gives "Linhas De Produto".
     */
    val String.capitalizaPalavras: String
        get() = StringUtils.capitalizaPalavras(this)

    /**
     * Function form of capitalizaPalavras for nullable chains; null stays null. The JVM name
     * differs from the property's getter, which has the same signature.
     */
    @JvmName("capitalizaPalavrasOuNulo")
    fun String?.getCapitalizaPalavras(): String? {
        return if (this == null) null else StringUtils.capitalizaPalavras(this)
    }

    /**
     * 11 digits are shown as CPF (000.000.000-00), 14 as CNPJ (00.000.000/0000-00); any other
     * text comes back as its digits only. Null gives "".
     */
    val String?.formatCpfCnpj: String
        get() = StringUtils.formatCPFouCNPJ(this)

    /**
     * 14 digits are shown as CNPJ (00.000.000/0000-00); any other text comes back as its digits
     * only. Null gives "".
     */
    val String?.formatCNPJ: String
        get() = StringUtils.formatCNPJ(this)
}
