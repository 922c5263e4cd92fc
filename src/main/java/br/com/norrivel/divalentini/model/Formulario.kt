package br.com.norrivel.divalentini.model

/**
 * A pop-up message shown once on the home screen.
 */
class Formulario {
    var id: Int = 0
    var titulo: String? = null
    var mensagem: String? = null
    var textoBotaoSalvar: String? = null
}
