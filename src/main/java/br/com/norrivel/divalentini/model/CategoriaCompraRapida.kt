/*
 * Data holder for a category's id, texts, image link and a status starting as "A".
 */
package br.com.norrivel.divalentini.model

class CategoriaCompraRapida {

    var idCategoria: Long = 0
    var descricao: String? = null
    var titulo: String? = null
    var status = "A"
    var linkImagem: String? = null

}
