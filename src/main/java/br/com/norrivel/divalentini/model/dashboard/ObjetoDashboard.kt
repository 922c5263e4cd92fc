/*
 * Mutable dashboard card holding position, title, background message, loading tag and an optional
 * Bitmap.
 */
package br.com.norrivel.divalentini.model.dashboard

import android.graphics.Bitmap

data class ObjetoDashboard (
    var id: Int = 0,
    var position: Int = 0,
    var titulo: String = "",
    var msgBackground : String = "",
    var carregando: Boolean = true,
    var tagLoad: Int = 0,
    var bitmap: Bitmap? = null
)
