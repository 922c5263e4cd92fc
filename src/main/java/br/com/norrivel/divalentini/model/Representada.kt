package br.com.norrivel.divalentini.model

/**
 * A brand the representative sells for.
 */
class Representada {
    var id: Int = 0
    var nome: String? = null
}
