/*
 * Data holder of two zero-defaulted Ints, periodo and qtdClientes.
 */
package br.com.norrivel.divalentini.model

data class ObjetoSemVenda (var periodo: Int = 0,
                           var qtdClientes: Int = 0)
