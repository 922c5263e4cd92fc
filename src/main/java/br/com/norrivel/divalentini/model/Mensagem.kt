package br.com.norrivel.divalentini.model

/**
 * A chat message. envio and leitura are the server's date texts; an empty leitura means unread.
 * Extra values (e.g. "qtdMensagens" in the conversation list) are kept by key.
 */
class Mensagem {
    var id: Int = 0
    var remetente: Usuario = Usuario()
    var destinatario: Usuario = Usuario()
    var mensagem: String? = null
    var envio: String? = null
    var leitura: String? = null

    private val extras = HashMap<String, Any?>()

    fun setExtra(chave: String, valor: Any?) {
        extras[chave] = valor
    }

    /**
     * Null when nothing was stored under chave.
     */
    fun getExtra(chave: String): Any? {
        return extras[chave]
    }
}
