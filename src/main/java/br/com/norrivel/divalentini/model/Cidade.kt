package br.com.norrivel.divalentini.model

class Cidade {
    var id: Int = 0
    var nome: String? = null
    /**
     * Two-letter state code, e.g. "SP".
     */
    var uf: String? = null
}
