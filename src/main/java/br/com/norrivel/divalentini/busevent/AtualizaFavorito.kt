/*
 * Pairs a nullable id with a favorited flag that starts as false.
 */
package br.com.norrivel.divalentini.busevent

data class AtualizaFavorito(
    var id:Int? = null,
    var favoritado: Boolean = false
)
