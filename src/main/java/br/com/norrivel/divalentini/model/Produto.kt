package br.com.norrivel.divalentini.model

import java.math.BigDecimal

/**
 * The favourite flag is written both as produto.favorito (a field) and as isFavorito /
 * setFavorito(), so the property isFavorito reads and writes the same field.
 */
class Produto {
    var id: Int = 0
    /**
     * Id of the product this one is a colour of.
     */
    var idParent: Long = 0
    var titulo: String? = null
    var descricao: String? = null
    var referencia: String = ""
    /**
     * Size text; may hold a "%d" placeholder for the quantity.
     */
    var numero: String? = null
    var pontos: Int = 0
    var qtdDisponivel: Int = 0
    /**
     * valor starts at zero, not null, so it can be formatted and multiplied without a null check.
     */
    var valor: BigDecimal = BigDecimal.ZERO
    var imagens: List<String> = ArrayList()
    /**
     * Local paths of the downloaded images, in the same order as imagens.
     */
    var imagensCache: List<String>? = null
    /**
     * One entry per column of sizes; each entry lists the sizes (Grade) of that column.
     */
    var grades: List<List<Grade>>? = null

    @JvmField
    var favorito: Boolean = false

    var isFavorito: Boolean
        get() = favorito
        set(value) {
            favorito = value
        }

    /**
     * The first image, or "" when there is none.
     */
    val imagem: String
        get() = imagens.firstOrNull() ?: ""

    /**
     * The first cached image path, or null when nothing was cached.
     */
    val imagemCache: String?
        get() = imagensCache?.firstOrNull()

    /**
     * The server sends some ids as text. A non-numeric value leaves id unchanged.
     */
    fun setId(id: String?) {
        id?.trim()?.toIntOrNull()?.let { this.id = it }
    }
}
