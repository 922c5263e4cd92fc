package br.com.norrivel.divalentini.model

/**
 * A post template. template holds the canvas definition handed to the editor page. tipoTemplate
 * is "T" or "P", tipoPost "P" (post) or "S" (story); qtdProdutos is how many products it takes.
 */
class Template {
    var idTemplate: Long = 0
    var titulo: String? = null
    var descricao: String? = null
    var urlImagem: String? = null
    var template: String? = null
    var tipoTemplate: String? = null
    var tipoPost: String? = null
    var qtdProdutos: Int = 0
    var idTema: Long = 0
    /**
     * True when choosing this template goes on to the product selection.
     */
    var segueWizard: Boolean = false
}
