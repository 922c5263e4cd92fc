package br.com.norrivel.divalentini.extensions

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Calendar extensions. Callers import a member (import ...CalendarExtensions.toString) or open the
 * object with with(CalendarExtensions) { ... }; a few call the plain forms,
 * CalendarExtensions.adiciona(calendar, campo, quantidade) and CalendarExtensions.toString(calendar,
 * formato).
 */
object CalendarExtensions {

    /**
     * A copy moved by quantidade units of campo (Calendar.MONTH, Calendar.YEAR...); the receiver is
     * left as it is. Calendar.getInstance().adiciona(Calendar.MONTH, -1) is a month ago.
     */
    fun Calendar.adiciona(campo: Int, quantidade: Int): Calendar {
        val calendar = this.clone() as Calendar
        calendar.add(campo, quantidade)
        return calendar
    }

    @JvmName("adicionaEm")
    fun adiciona(calendar: Calendar, campo: Int, quantidade: Int): Calendar {
        return calendar.adiciona(campo, quantidade)
    }

    /**
     * The date in the given SimpleDateFormat pattern ("dd/MM/yyyy", "MMM"...), in the device
     * language. A null calendar gives "".
     */
    fun Calendar?.toString(formato: String): String {
        if (this == null) {
            return ""
        }
        return SimpleDateFormat(formato, Locale.getDefault()).format(this.time)
    }

    @JvmName("toStringDe")
    fun toString(calendar: Calendar?, formato: String): String {
        return calendar.toString(formato)
    }

    /**
     * The date as the server stores it, "yyyy-MM-dd HH:mm:ss".
     */
    fun Calendar.toSQLite(): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(this.time)
    }
}
