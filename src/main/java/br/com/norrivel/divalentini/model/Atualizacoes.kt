package br.com.norrivel.divalentini.model

/**
 * A count of news of one kind (tipo) for the badges. idCategoria is -1 when the update belongs to
 * no home category.
 */
class Atualizacoes(var tipo: String, var qtd: Int, var idCategoria: Int)
