/*
 * Holds a nullable String periodo, an Int qtdClientes and a Double valorTotal, all defaulted.
 */
package br.com.norrivel.divalentini.model

data class ObjetoTitulo(var periodo: String? = null,
                        var qtdClientes: Int = 0,
                        var valorTotal: Double = 0.0)
