/*
 * Event tied to a sales plan and company, with letter-coded status and type.
 */
package br.com.norrivel.divalentini.model

import java.util.Calendar

class Evento {
    var idEvento: Int = 0
    var dataEvento: Calendar? = null
    var descricao: String? = null
    var status = "P"
    var tipo = "N"
    var planejamentoVenda: PlanejamentoVenda? = null
    var empresa: Empresa? = null

    /**
     * Editable only while both codes still hold their defaults.
     */
    fun isEditavel(): Boolean {
        return status == "P" && tipo == "N"
    }
}
