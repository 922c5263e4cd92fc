/*
 * Converts between Date or Calendar and strings, and builds relative-age labels. The parsing
 * helpers return null on null input or a ParseException, and the formatting helpers return an
 * empty string on null or failing input. SQLite text uses the "yyyy-MM-dd HH:mm:ss" pattern both
 * ways. getPeriodo counts whole calendar days between two dates, then either returns a string
 * resource or builds a pattern with quoted Portuguese literal text and formats the earlier date
 * with it.
 */
package br.com.norrivel.divalentini.helper

import android.content.Context

import br.com.norrivel.divalentini.R

import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DateUtils {

    companion object {

        /**
         * Parsing, then re-formatting and comparing with the input rejects anything the lenient
         * parser would accept. For example, "31/02/2020" rolls over to 02/03/2020, and "1/2/2020"
         * re-formats as "01/02/2020"; both differ from the input and return null.
         */
        fun validaDataDdMmAaaa(data: String): Date? {
            var dataValida: Date? = null

            try {
                val formato = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                val dataNova = formato.parse(data)
                if (data == formato.format(dataNova)) {
                    dataValida = dataNova
                }
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            return dataValida
        }

        /**
         * A null calendar means the current time. A null or invalid pattern throws inside the try,
         * which is logged and returns "".
         */
        fun formataData(calendar: Calendar? = null, formato: String?): String {
            var dataFormatada = ""
            try {
                // CONFIG: calendar
                @Suppress("NAME_SHADOWING")
                val calendar = calendar ?: Calendar.getInstance()

                // CONFIG: sdf
                val sdf = SimpleDateFormat(formato, Locale.getDefault())

                // FORMAT: data
                dataFormatada = sdf.format(calendar.time)
            } catch (e: Exception) {
                // LOG
                e.printStackTrace()
            }
            return dataFormatada
        }

        fun convertDataParaSQLite(calendar: Calendar?): String {
            var dataFormatada = ""
            if (calendar != null) {
                // CONFIG: sdf
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

                // FORMAT: dataFormatada
                dataFormatada = sdf.format(calendar.time)
            }
            return dataFormatada
        }

        /**
         * Reads the pattern written by convertDataParaSQLite; a non-matching string is logged and
         * returns null, not a half-set Calendar.
         */
        fun convertSQLiteParaCalendar(strData: String?): Calendar? {
            if (strData == null) return null
            var data: Calendar? = null
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                data = Calendar.getInstance()
                data!!.time = sdf.parse(strData)
            } catch (e: ParseException) {
                // LOG
                e.printStackTrace()
                data = null
            }

            return data
        }

        /**
         * Only a ParseException is caught here, so an invalid strFormato throws
         * IllegalArgumentException out to the caller.
         */
        fun convertStringParaCalendar(strData: String?, strFormato: String?): Calendar? {
            if (strData == null || strFormato == null) return null
            var data: Calendar? = null
            try {
                data = Calendar.getInstance()
                data!!.time = SimpleDateFormat(strFormato, Locale.getDefault()).parse(strData)
            } catch (e: ParseException) {
                // LOG
                e.printStackTrace()
                data = null
            }

            return data
        }

        fun getPeriodo(
            context: Context,
            format: String,
            dataAntecessora: Calendar,
            dataSucessora: Calendar
        ): String {
            // MONTH is zero-based, hence +1. Time of day is dropped.
            val dateAntecessora =
                LocalDate.of(dataAntecessora.get(Calendar.YEAR), dataAntecessora.get(Calendar.MONTH) + 1, dataAntecessora.get(Calendar.DAY_OF_MONTH))
            val dateSucessora = LocalDate.of(dataSucessora.get(Calendar.YEAR), dataSucessora.get(Calendar.MONTH) + 1, dataSucessora.get(Calendar.DAY_OF_MONTH))

            // Dates are compared at day precision. A later dataAntecessora gives a negative count,
            // which lands in the dias < 7 branch.
            val dias = ChronoUnit.DAYS.between(dateAntecessora, dateSucessora)
            val semanas = ChronoUnit.WEEKS.between(dateAntecessora, dateSucessora)
            val meses = ChronoUnit.MONTHS.between(dateAntecessora, dateSucessora)
            val anos = ChronoUnit.YEARS.between(dateAntecessora, dateSucessora)

            val formatoDataHora: String
            if (dias == 0L) {
                return context.getString(R.string.hoje)
            } else if (dias == 1L) {
                return context.getString(R.string.ontem)
            } else if (dias < 7L) {
                formatoDataHora = "EEEE',' dd/MM/yyyy"
            } else if (semanas == 1L) {
                formatoDataHora = "'Uma semana atrás,' $format"
            } else if (semanas < 5L) {
                formatoDataHora = "'" + semanas + " semanas atrás,' " + format
            } else if (meses == 1L) {
                formatoDataHora = "'1 mês atrás,' $format"
            } else if (meses < 12L) {
                formatoDataHora = "'" + meses + " meses atrás,' " + format
            } else if (anos == 1L) {
                formatoDataHora = "'1 ano atrás,' $format"
            } else {
                formatoDataHora = "'" + anos + " anos atrás,' " + format
            }

            // The pt-BR locale gives the Portuguese weekday names, and the quoted parts are copied
            // verbatim.
            val s = SimpleDateFormat(formatoDataHora, Locale("pt", "BR")).format(dataAntecessora.time)

            // Uppercases only the first character, e.g. a lowercase weekday name gets its capital.
            return s.capitalize()
        }
    }
}
