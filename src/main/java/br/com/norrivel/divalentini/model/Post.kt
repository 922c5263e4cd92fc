/*
 * Models a post with mutable text fields and a sharing flag, and derives from the arquivo string
 * whether it points at a YouTube address.
 */
package br.com.norrivel.divalentini.model

import android.text.TextUtils
import android.util.Patterns

class Post {
    var titulo: String? = null
    var compartilhar = true
    var capa: String? = null
    var tipo: String? = null
    var arquivo: String? = null

    val youtube: Boolean
        get() {
            return arquivo?.let {
                if (!TextUtils.isEmpty(it) && Patterns.WEB_URL.matcher(it).matches()) {
                    try
                    {
                        it.startsWith("https://www.youtube.com") ||
                                it.startsWith("http://www.youtube.com") ||
                                it.startsWith("https://youtube.com") ||
                                it.startsWith("http://youtube.com") ||
                                it.startsWith("https://youtu.be") ||
                                it.startsWith("http://youtu.be")
                    }
                    catch (ignored: Exception)
                    {
                        false
                    }
                } else
                    false
            } ?: false
        }
}
