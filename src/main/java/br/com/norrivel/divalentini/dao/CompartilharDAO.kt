/*
 * Asks the web service for the URL of a PDF cover and returns it in a TranslateMessage. It posts
 * the usual form of service key, stored user id and device fields. The address is built on
 * Const.getRawUrl rather than Const.getUrl. When the server answers with codigo 0, the URL string
 * goes into obj; otherwise codigo becomes 2. The message comes from the server, from the
 * exception, or from the no-connection text, and the final message is logged at error level on
 * every path.
 */
package br.com.norrivel.divalentini.dao

import android.content.Context
import android.util.Log
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.WebServiceFactory
import br.com.norrivel.divalentini.helper.Const
import br.com.norrivel.divalentini.helper.Dispositivo
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.TranslateMessage
import org.json.JSONObject

class CompartilharDAO {

    companion object {
        /**
         * Callers should decide success from codigo, not from obj being set: obj may already hold
         * the URL when a later step fails.
         */
        fun getCapaPDF(context: Context): TranslateMessage {
            val translateMessage = TranslateMessage()
            val factory = WebServiceFactory()
            if(factory.isInternetDisponivel(context)) {
                try {
                    val sharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

                    val url = Const.getRawUrl + context.getString(R.string.ws_capa_pdf)
                    val parametros = HashMap<String, String>()
                    parametros.put("p_chave", context.getString(R.string.ws_chave))
                    // With no stored user id, the default -1 is sent as "-1".
                    val idUsuario = sharedPreferences.getInt(Keys.USUARIO.ID_USUARIO, -1).toString()
                    parametros.put("p_id_usuario", idUsuario)
                    val udid = Dispositivo.getUDID(context)
                    parametros.put("p_udid", udid)
                    val modelo = Dispositivo.getModelo()
                    parametros.put("p_modelo", modelo)
                    val appId = Dispositivo.getAppID(context)
                    parametros.put("p_app_id", appId)
                    val os = Dispositivo.getOS()
                    parametros.put("p_os", os)
                    val versaoOs = Dispositivo.getVersaoOS()
                    parametros.put("p_versao_os", versaoOs)
                    val versaoApp = Dispositivo.getVersaoApp(context)
                    parametros.put("p_versao_app", versaoApp)
                    val asinatura = " "
                    parametros.put("p_assinatura", asinatura)

                    val respostaTexto = factory.postString(url, parametros)
                    val respostaJSON = JSONObject(respostaTexto)

                    // On codigo 0 this method does not assign translateMessage.codigo, so it keeps
                    // the value TranslateMessage starts with.
                    if(respostaJSON.getInt("codigo") == 0) {
                        val url_pdf = respostaJSON.getString("url")
                        translateMessage.obj = url_pdf
                    } else
                        translateMessage.codigo = 2

                    // The server's "mensagem" is read after the branch, so it is used for both
                    // outcomes. If the key is missing, getString throws and the catch sets codigo
                    // 2, even though obj may already contain the URL.
                    translateMessage.mensagem = respostaJSON.getString("mensagem")

                } catch (e: Exception) {
                    e.printStackTrace()

                    translateMessage.codigo = 2
                    // Exceptions without a localized message fall back to toString, so mensagem
                    // always has some text here.
                    translateMessage.mensagem = e.localizedMessage ?: e.toString()
                }
            } else {
                translateMessage.codigo = 2
                translateMessage.mensagem = context.getString(R.string.nao_ha_conexao_com_internet)
            }
            // The log runs on success too, under the tag "ERRO", so a normal result also appears
            // as an error-level line.
            Log.e("ERRO", translateMessage.mensagem)
            return translateMessage
        }
    }

}
