package br.com.norrivel.divalentini.model

/**
 * A theme that groups templates.
 */
class Tema {
    var idTema: Long = 0
    var titulo: String? = null
    var descricao: String? = null
    var urlImagem: String? = null
    var urlImagemCapa: String? = null
}
