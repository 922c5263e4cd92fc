/*
 * Holds a nullable quantity, null unless given, in one mutable field.
 */
package br.com.norrivel.divalentini.busevent

data class AtualizaCarrinho (
    var qtd: Int? = null
)
