/*
 * Row for a top-selling item with its name, image sources, an optional decoded Bitmap, several
 * counts and a percentage.
 */
package br.com.norrivel.divalentini.model.dashboard

import android.graphics.Bitmap

data class MaisVendida(
    var nome: String? = null,
    var foto: String? = null,
    var linkImagem: String? = null,
    var bitmap: Bitmap? = null,
    var qtd: Int = 0,
    var qtdClientes: Int = 0,
    var qtdRep: Int = 0,
    var qtdPrep: Int = 0,
    var perc: Double = 0.0
)
