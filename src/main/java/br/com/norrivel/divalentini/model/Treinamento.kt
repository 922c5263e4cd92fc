/*
 * Holds a training with nullable id, name, type and contents list, and can be written through Java
 * serialization.
 */
package br.com.norrivel.divalentini.model

import java.io.Serializable
import java.util.ArrayList

data class Treinamento(
    var id: Int? = null,
    var nome: String? = null,
    var tipo: String? = null,
    var conteudos: ArrayList<TreinamentoConteudo>? = null
) : Serializable
