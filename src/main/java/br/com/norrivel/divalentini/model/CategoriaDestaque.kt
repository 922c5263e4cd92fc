package br.com.norrivel.divalentini.model

/**
 * A home-screen category. tipo "L" opens link, "F" opens its single destaque, anything else opens
 * the category's list. destaque is set only for categories that have one; reading it before that
 * throws, as callers expect.
 */
class CategoriaDestaque {
    var id: Int = 0
    var titulo: String? = null
    var icone: String? = null
    var tipo: String? = null
    var link: String? = null
    var linkImagem: String? = null
    lateinit var destaque: Destaque

    /**
     * Unread count shown on the category; qtdNaoLido and qtd are the same value.
     */
    var qtd: Int = 0
    var qtdNaoLido: Int
        get() = qtd
        set(value) {
            qtd = value
        }
}
