/*
 * Downloads the list of fonts with a plain GET and returns them in a TranslateMessage. Unlike the
 * POST lookups, it sends no service key, user id or device fields; the address is a resource URL
 * followed by "fontes". Entries under "items" become Fonte objects. A parsed reply gives codigo 0
 * with the list, while no connection or any exception gives codigo 2.
 */
package br.com.norrivel.divalentini.dao

import android.content.Context
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.WebServiceFactory
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Fonte
import org.json.JSONObject

class FonteDAO {

    companion object {
        fun getFontes(context: Context): TranslateMessage {
            val translateMessage = TranslateMessage()
            val factory = WebServiceFactory()
            if(factory.isInternetDisponivel(context)) {
                try {
                    // The resource string must end so that appending "fontes" forms a valid path,
                    // because nothing here adds a separator.
                    val url = context.getString(R.string.ws_url_ords_postfacil) + "fontes"

                    val respostaTexto = factory.getString(url)
                    val respostaJSON = JSONObject(respostaTexto)

                    var fontes = ArrayList<Fonte>()
                    // A missing "items" key still counts as success and returns an empty list.
                    if(respostaJSON.has("items")) {
                        val c = respostaJSON.getJSONArray("items")
                        for(i in 0 until c.length()) {
                            val jsonFonte = c.getJSONObject(i)
                            val fonte = Fonte()
                            // Fields are optional per entry, but a present, non-numeric "id_fonte"
                            // makes getLong throw and fails the whole call.
                            if(jsonFonte.has("id_fonte")) fonte.idFonte = jsonFonte.getLong("id_fonte")
                            if(jsonFonte.has("descricao")) fonte.descricao = jsonFonte.getString("descricao")
                            if(jsonFonte.has("url_fonte")) fonte.urlFonte = jsonFonte.getString("url_fonte")
                            fontes.add(fonte)
                        }
                    }

                    // Codigo 0 is set locally once parsing finishes; no status field from the
                    // reply is checked.
                    translateMessage.codigo = 0
                    translateMessage.mensagem = context.getString(R.string.resultado_busca)
                    translateMessage.obj = fontes
                } catch (e: Exception) {
                    e.printStackTrace()
                    translateMessage.codigo = 2
                    // The exception's localized message is what the caller receives as mensagem.
                    translateMessage.mensagem = e.localizedMessage
                }
            } else {
                translateMessage.codigo = 2
                translateMessage.mensagem = context.getString(R.string.nao_ha_conexao_com_internet)
            }
            return translateMessage
        }
    }

}
