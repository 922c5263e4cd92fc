/*
 * Serializable content record holding a name, MIME type, URL, file and the file's change time.
 */
package br.com.norrivel.divalentini.model

import java.io.Serializable
import java.util.Calendar

data class TreinamentoConteudo(
    var id: Int? = null,
    var nome: String? = null,
    var mimeType : String? = null,
    var url: String? = null,
    var arquivo: String? = null,
    var dataAlteracaoArquivo: Calendar? = null
) : Serializable
