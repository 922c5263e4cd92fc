/*
 * Fetches the list of request categories from the web service and hands them back inside a
 * TranslateMessage. The single method first checks connectivity, then builds a POST form from the
 * service key, the user id stored in the "properties_keys" preferences and several device fields
 * from Dispositivo. It then parses the JSON reply into CategoriasTiposSolicitacoes objects. The
 * result carries codigo 0 with the list in obj after a successful parse, or codigo 2 with a
 * readable message when there is no connection or anything inside the try block throws.
 */
package br.com.norrivel.divalentini.dao

import android.content.Context
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.WebServiceFactory
import br.com.norrivel.divalentini.helper.Const
import br.com.norrivel.divalentini.helper.Dispositivo
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.CategoriasTiposSolicitacoes
import org.json.JSONObject

class CategoriaSolicitacaoDAO {

    companion object {
        /**
         * Errors in the request or parsing are caught and reported through codigo and mensagem
         * instead of being rethrown, so callers should read obj only after checking that codigo is
         * 0.
         */
        fun getCategoriasSolicitacoes(context: Context): TranslateMessage {
            val translateMessage = TranslateMessage()
            val factory = WebServiceFactory()
            // When there is no connection, no request is sent at all, and the method returns
            // codigo 2 with the localized no-connection text.
            if(factory.isInternetDisponivel(context)) {
                try {
                    val sharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

                    val url = Const.getUrl + context.getString(R.string.ws_busca_categoria_solicitacoes)
                    val parametros = HashMap<String, String>()
                    parametros.put("p_chave", context.getString(R.string.ws_chave))
                    // If no user id is stored, the default -1 is used, so the form sends the
                    // string "-1" instead of leaving the field out.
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
                    val asinatura = ""
                    parametros.put("p_assinatura", asinatura)

                    // The reply must be a JSON object; an empty or non-JSON body makes the
                    // JSONObject constructor throw, which ends in the catch with codigo 2.
                    val respostaTexto = factory.postString(url, parametros)
                    val respostaJSON = JSONObject(respostaTexto)

                    val categorias = ArrayList<CategoriasTiposSolicitacoes>()
                    // A reply without a "categorias" key still counts as success and yields an
                    // empty list, because the server's own status fields are never read here.
                    if(respostaJSON.has("categorias")) {
                        val c = respostaJSON.getJSONArray("categorias")
                        for(i in 0 until c.length()) {
                            val jsonCategoria = c.getJSONObject(i)
                            val categoria = CategoriasTiposSolicitacoes()
                            // Each field is copied only when its key exists, so a missing key
                            // leaves the model's default, but a non-numeric id makes getLong throw
                            // and fails the whole call.
                            if(jsonCategoria.has("id_categoria_tipo_solicitacao")) categoria.idCategoriaTipoSolicitacao = jsonCategoria.getLong("id_categoria_tipo_solicitacao")
                            if(jsonCategoria.has("titulo")) categoria.titulo = jsonCategoria.getString("titulo")
                            if(jsonCategoria.has("icone")) categoria.icone = jsonCategoria.getString("icone")
                            if(jsonCategoria.has("descricao")) categoria.descricao = jsonCategoria.getString("descricao")
                            if(jsonCategoria.has("tipo")) categoria.tipo = jsonCategoria.getString("tipo")
                            categorias.add(categoria)
                        }
                    }

                    // Success is decided locally: codigo 0 and the generic search-result text are
                    // set whenever parsing finished, whatever the server reported.
                    translateMessage.codigo = 0
                    translateMessage.mensagem = context.getString(R.string.resultado_busca)
                    translateMessage.obj = categorias
                } catch (e: Exception) {
                    e.printStackTrace()
                    translateMessage.codigo = 2
                    // The exception's localized message is passed to the caller as the text to
                    // show.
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
