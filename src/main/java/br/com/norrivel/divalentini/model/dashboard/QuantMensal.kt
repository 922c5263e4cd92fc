/*
 * Pairs a quantity with an integer month; both default to zero.
 */
package br.com.norrivel.divalentini.model.dashboard

data class QuantMensal(
	var qtd: Double=0.0,
	var mes: Int=0
)
