/*
 * Holds an optional name plus three field families, Vendas, Clientes and Pares, each with qtd,
 * volume and total, all zero by default.
 */
package br.com.norrivel.divalentini.model.dashboard

data class SubRegiao(
        var nome: String?=null,
        var qtdVendas: Int=0,
        var volumeVendas: Double = 0.0,
        var totalVendas: Int=0,
        var qtdClientes: Int = 0,
        var volumeClientes: Double = 0.0,
        var totalClientes: Int=0,
        var qtdPares: Int = 0,
        var volumePares: Double = 0.0,
        var totalPares: Int=0
)
