/*
 * Holds one sales-planning record as a Kotlin data class, so equality, hashCode and copy are
 * derived from all twelve constructor properties, each mutable, nullable and defaulting to null.
 */
package br.com.norrivel.divalentini.model

data class PlanejamentoVenda(
        var id: Int? = null,
        var idRepresentante: Int? = null,
        var idCliente: Int? = null,
        var idRepresentada: Int? = null,
        var quantPrevista: Int? = null,
        var quantRealizada: Int? = null,
        var motivo: String? = null,
        var cliente: String? = null,
        var enderecoCliente: String? = null,
        var bairroCliente: String? = null,
        var cidadeCliente: String? = null,
        var estadoCliente: String? = null)
