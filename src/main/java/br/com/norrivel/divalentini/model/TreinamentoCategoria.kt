/*
 * Serializable id-and-name pair; both fields default to null, which also gives a no-argument
 * constructor.
 */
package br.com.norrivel.divalentini.model

import java.io.Serializable

data class TreinamentoCategoria(
    var id: Int? = null,
    var nome: String? = null
) : Serializable
