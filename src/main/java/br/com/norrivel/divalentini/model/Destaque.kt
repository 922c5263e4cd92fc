package br.com.norrivel.divalentini.model

import android.text.TextUtils
import android.util.Patterns
import java.util.Calendar

/**
 * A highlight (news, video, presentation or gallery) shown on the home screen. tipo is matched
 * ignoring case: "N" news, "V" video, "P" presentation, "G" gallery.
 */
class Destaque {
    var id: Int = 0
    var idCategoriaDestaque: Int = 0
    var titulo: String? = null
    /**
     * Cover image URL.
     */
    var imagem: String? = null
    var urlArquivo: String = ""
    var tipo: String? = null
    /**
     * Full text of a news highlight; empty, never null, so it can be written to a file as is.
     */
    var conteudo: String = ""
    var previaConteudo: String? = null
    var dataInicial: Calendar? = null
    var isCompartilhar: Boolean = false
    /**
     * Images or videos of a gallery highlight; null when the server sent none.
     */
    var detalheConteudo: List<DetalheConteudo>? = null

    /**
     * True when urlArquivo is a web address on youtube.com or youtu.be, by the same rule as
     * Post.youtube. Nothing sets it; it always follows urlArquivo.
     */
    val isYoutube: Boolean
        get() {
            val url = urlArquivo
            return if (!TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches()) {
                url.startsWith("https://www.youtube.com") ||
                        url.startsWith("http://www.youtube.com") ||
                        url.startsWith("https://youtube.com") ||
                        url.startsWith("http://youtube.com") ||
                        url.startsWith("https://youtu.be") ||
                        url.startsWith("http://youtu.be")
            } else
                false
        }
}
