/*
 * One option of a poll, serialized with it in the cached poll file.
 */
package br.com.norrivel.divalentini.model

import java.io.Serializable

class EnqueteItem : Serializable {
    var id: Int = 0
    var titulo: String? = null
    var imagem: String? = null

    companion object {
        private const val serialVersionUID = 1L
    }
}
