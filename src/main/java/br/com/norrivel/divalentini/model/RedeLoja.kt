/*
 * Data class whose five integer fields default to zero and whose nome defaults to null.
 */
package br.com.norrivel.divalentini.model

data class RedeLoja(
        var codigo: Int = 0,
        var nome: String? = null,
        var qtdVendas3Meses: Int = 0,
        var qtdVendas6Meses: Int = 0,
        var qtdVendas12Meses: Int = 0,
        var diasSemComprar: Int = 0)
