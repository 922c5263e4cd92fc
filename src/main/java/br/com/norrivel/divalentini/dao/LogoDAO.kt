/*
 * Talks to the remote logo service for the current user through three entry points: listing the
 * user's logos, uploading a new one and deleting one. Each call first checks connectivity, then
 * reads the user ID from the "properties_keys" preferences, builds a request and wraps the outcome
 * in a TranslateMessage. Every path sets codigo to 0 or 2 together with a message text. Upload and
 * delete post to the same endpoint with the same device fields. Each call creates its own
 * WebServiceFactory, and no state is kept between calls.
 */
package br.com.norrivel.divalentini.dao

import android.content.Context
import android.net.Uri

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.WebServiceFactory
import br.com.norrivel.divalentini.helper.Dispositivo
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Logo

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

class LogoDAO {

    companion object {

        /**
         * On success returns codigo 0, the localized search-result text and a list of Logo in obj.
         * On any failure it returns codigo 2 with a reason, and obj is left unset.
         */
        fun getLogos(context: Context): TranslateMessage{

            val message = TranslateMessage()
            val wsFactory = WebServiceFactory()

            // No request is attempted without connectivity; the else branch answers with the
            // no-connection text instead.
            if(wsFactory.isInternetDisponivel(context)) {

                try {

                    val prefs = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    // If no user ID was stored, getInt yields -1 and that is sent as p_id_usuario.
                    // The Uri builder encodes the query value.
                    val url = Uri.parse(context.getString(R.string.ws_url_ords_postfacil) + "logos")
                            .buildUpon()
                            .appendQueryParameter("p_id_usuario", prefs.getInt(Keys.USUARIO.ID_USUARIO, -1).toString())
                            .build()
                            .toString()

                    val retorno = wsFactory.getString(url)
                    // A response that is not a JSON object makes this constructor throw, which is
                    // reported through the catch as codigo 2.
                    val jsonObject = JSONObject(retorno)

                    val lista = ArrayList<Logo>()

                    // A response without an items array is not treated as an error: the list stays
                    // empty and the call still reports codigo 0.
                    if (jsonObject.has("items")) {

                        val itens = jsonObject.getJSONArray("items")

                        // With an empty array the range is 0..-1, so the loop body never runs.
                        for (i in 0..(itens.length() - 1)) {

                            val item = itens.getJSONObject(i)
                            val logo = Logo()

                            // Each field is copied only when its key is present. Absent keys leave
                            // the Logo's own default in place, and the entry is added either way.
                            if(item.has("id_logo_cliente"))
                                logo.idLogo = item.getLong("id_logo_cliente")

                            if(item.has("url_imagem"))
                                logo.urlLogo = item.getString("url_imagem")

                            if(item.has("tipo"))
                                logo.tipo = item.getString("tipo")

                            lista.add(logo)

                        }

                    }

                    message.codigo = 0
                    message.mensagem = context.getString(R.string.resultado_busca)
                    message.obj = lista

                } catch (ex: Exception) {

                    // Any failure in fetching or parsing becomes codigo 2 with the exception's
                    // localized message, and the partly built list is discarded.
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

        fun insertLogo(context: Context, arquivo: File): TranslateMessage{

            val message = TranslateMessage()
            val wsFactory = WebServiceFactory()

            if(wsFactory.isInternetDisponivel(context)) {

                try {

                    val prefs = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

                    val url = context.getString(R.string.ws_url_poste_mais) +
                            context.getString(R.string.ws_salva_logo)

                    val params = HashMap<String, String>()
                    params["p_chave"] = context.getString(R.string.ws_chave)
                    // Insert and delete share one endpoint and the same device parameters. Only
                    // this action value, plus the logo ID for delete, tells them apart.
                    params["action"] = "I"
                    params["p_id_usuario"] = prefs.getInt(Keys.USUARIO.ID_USUARIO, -1).toString()
                    params["p_udid"] = Dispositivo.getUDID(context)
                    params["p_modelo"] = Dispositivo.getModelo()
                    params["p_app_id"] = Dispositivo.getAppID(context)
                    params["p_os"] = Dispositivo.getOS()
                    params["p_versao_os"] = Dispositivo.getVersaoOS()
                    params["p_versao_app"] = Dispositivo.getVersaoApp(context)
                    params["p_assinatura"] = " "

                    val files = HashMap<String, String>()
                    // The file is keyed by its own name and passed by path, so one upload entry is
                    // sent per call.
                    files[arquivo.name] = arquivo.path

                    val retorno = wsFactory.postString(url, params, files)
                    val jsonObject = JSONObject(retorno)

                    // Only the exact status "S" counts as success; any other value gives codigo 2.
                    // The server's mensagem is returned in both cases. A missing status or
                    // mensagem key throws and is reported through the catch.
                    if(jsonObject.getString("status") == "S")
                        message.codigo = 0
                    else
                        message.codigo = 2

                    message.mensagem = jsonObject.getString("mensagem")

                } catch (ex: Exception) {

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

        /**
         * Deletes the logo with the given ID through the same endpoint as insertLogo, using action
         * D and the same mapping of status to codigo.
         */
        fun excluiLogo(context: Context, idLogo: Long): TranslateMessage{

            val message = TranslateMessage()
            val wsFactory = WebServiceFactory()

            if(wsFactory.isInternetDisponivel(context)) {

                try {

                    val prefs = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

                    val url = context.getString(R.string.ws_url_poste_mais) +
                            context.getString(R.string.ws_salva_logo)

                    val params = HashMap<String, String>()
                    params["p_chave"] = context.getString(R.string.ws_chave)
                    params["action"] = "D"
                    params["p_id_usuario"] = prefs.getInt(Keys.USUARIO.ID_USUARIO, -1).toString()
                    params["p_id_logo_cliente"] = idLogo.toString()
                    params["p_udid"] = Dispositivo.getUDID(context)
                    params["p_modelo"] = Dispositivo.getModelo()
                    params["p_app_id"] = Dispositivo.getAppID(context)
                    params["p_os"] = Dispositivo.getOS()
                    params["p_versao_os"] = Dispositivo.getVersaoOS()
                    params["p_versao_app"] = Dispositivo.getVersaoApp(context)
                    params["p_assinatura"] = " "

                    // A delete sends no file, so an empty file map is passed to the same post call
                    // used for uploads.
                    val files = HashMap<String, String>()

                    val retorno = wsFactory.postString(url, params, files)
                    val jsonObject = JSONObject(retorno)

                    if(jsonObject.getString("status") == "S")
                        message.codigo = 0
                    else
                        message.codigo = 2

                    message.mensagem = jsonObject.getString("mensagem")

                } catch (ex: Exception) {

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
