package br.com.norrivel.divalentini.extensions

import android.content.Context

import kotlin.math.roundToInt

/**
 * Number extensions. Callers import toPx.
 */
object NumberExtensions {

    /**
     * dp to pixels on the screen of the given context: 24.toPx(context) is 48 at density 2.
     */
    fun Int.toPx(context: Context): Int {
        return (this * context.resources.displayMetrics.density).roundToInt()
    }
}
