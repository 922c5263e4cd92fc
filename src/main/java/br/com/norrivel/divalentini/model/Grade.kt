package br.com.norrivel.divalentini.model

/**
 * One size (numero) of a product with its quantity.
 */
class Grade() {
    var id: Int = 0
    var idGrade: Int = 0
    var numero: String? = null
    var qtd: Int = 0

    constructor(id: Int, idGrade: Int, numero: String?, qtd: Int) : this() {
        this.id = id
        this.idGrade = idGrade
        this.numero = numero
        this.qtd = qtd
    }
}
