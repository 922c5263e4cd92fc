package br.com.norrivel.divalentini.model

import java.io.Serializable

/**
 * A poll. It is cached by Java serialization in the app's private file arquivoSerializado, so it
 * and its items must stay Serializable. tipo "O" allows picking options (up to qtdeMaxima),
 * "P" asks for a score; permiteComentario "1" shows the comment box.
 */
class Enquete : Serializable {
    var id: Int = 0
    var titulo: String? = null
    var imagem: String? = null
    var labelComentario: String? = null
    var permiteComentario: String? = null
    var tipo: String? = null
    var qtdeMaxima: Int = 0
    var lista: List<EnqueteItem> = ArrayList()

    companion object {
        private const val serialVersionUID = 1L

        /**
         * Name of the private file that holds the cached poll.
         */
        @JvmField
        var arquivoSerializado: String = "enquete.ser"
    }
}
