package br.com.norrivel.divalentini.model

/**
 * One item of a gallery highlight. tipo 'A' is an image, 'V' (either case) a video.
 */
class DetalheConteudo {
    var id: Int = 0
    var conteudo: String? = null
    var tipo: Char = 'A'
    var url: String = ""
}
