/*
 * Loads the seals available to the current user from the selos endpoint and returns them as a list
 * of Selo inside a TranslateMessage. The flow is the same as the logo lookup: check connectivity,
 * read the user ID from preferences, send a GET and parse the optional items array. It reports
 * codigo 0 with the localized search-result text on success and codigo 2 otherwise.
 */
package br.com.norrivel.divalentini.dao

import android.content.Context

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.WebServiceFactory
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Selo

import java.util.ArrayList

import org.json.JSONObject

class SeloDAO {

    companion object {

        fun getSelos(context: Context): TranslateMessage{

            val message = TranslateMessage()
            val wsFactory = WebServiceFactory()

            if(wsFactory.isInternetDisponivel(context)) {

                try {

                    val prefs = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

                    val idUsuario = prefs.getInt(Keys.USUARIO.ID_USUARIO, -1)

                    // The query string is appended by hand. The ID is an Int, or -1 when none is
                    // stored, so it needs no escaping.
                    val retorno = wsFactory.getString(context.getString(R.string.ws_url_ords_postfacil) +
                            "selos?p_id_usuario=" + idUsuario)

                    val jsonObject = JSONObject(retorno)

                    val lista = ArrayList<Selo>()

                    if (jsonObject.has("items")) {

                        val itens = jsonObject.getJSONArray("items")

                        for (i in 0..(itens.length() - 1)) {

                            val item = itens.getJSONObject(i)
                            val selo = Selo()

                            // id_selo is read as an Int, whereas the logo and product IDs are read
                            // as Long. Keys missing from an item leave the Selo's defaults in
                            // place.
                            if(item.has("id_selo"))
                                selo.idSelo = item.getInt("id_selo")

                            if(item.has("url_imagem"))
                                selo.urlSelo = item.getString("url_imagem")

                            if(item.has("origem"))
                                selo.origem = item.getString("origem")

                            lista.add(selo)

                        }

                    }

                    message.codigo = 0
                    message.mensagem = context.getString(R.string.resultado_busca)
                    message.obj = lista

                } catch (ex: Exception) {

                    // Network or parsing errors end here with codigo 2 and the exception's
                    // localized message, and obj stays unset.
                    ex.printStackTrace()
                    message.codigo = 2
                    message.mensagem = ex.localizedMessage

                }

            }else{

                message.codigo = 2
                message.mensagem = context.getString(R.string.nao_ha_conexao_com_internet)

            }

            return message

        }

    }

}
