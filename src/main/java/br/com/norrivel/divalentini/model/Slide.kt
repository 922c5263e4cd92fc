/*
 * Plain mutable holder; idSlide defaults to zero, text fields to null.
 */
package br.com.norrivel.divalentini.model

class Slide {
    var idSlide: Long = 0
    var titulo: String? = null
    var urlImagem: String? = null
}
