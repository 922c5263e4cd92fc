/*
 * Holds a cart with its company, two notes, product list and a one-letter status code that starts
 * as "D".
 */
package br.com.norrivel.divalentini.model

import java.util.ArrayList
import java.util.Calendar

class Carrinho {

    var idCarrinho: Long = 0
    var dataInsercao: Calendar? = null
    var empresa: Empresa? = null
    var observacaoCliente: String? = null
    var observacaoRepresentante: String? = null
    var status: String = "D"
    var produtos =  ArrayList<Produto>()

    @Suppress("UNUSED")
    fun getDescricaoStatus(): String? {

        // Maps the status letter to its label; any letter other than A, E, C or D yields null.
        return when (status) {
            "A" -> "Aguardando"
            "E" -> "Efetivado"
            "C" -> "Cancelado"
            "D" -> "Em Digitação"
            else -> null
        }
    }

}
