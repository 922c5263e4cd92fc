/*
 * Fetches one page of gallery posts, optionally filtered by a search text, and returns them in a
 * TranslateMessage. The POST form adds "p_page" and "p_filtrar" to the usual service key, stored
 * user id and device fields, and the address is built on Const.getRawUrl. When the server's
 * "codigo" is 0, the "posts" array is mapped into Post objects; otherwise codigo becomes 2. The
 * server's message, the exception text or the no-connection text ends up in mensagem, and it is
 * logged at error level on every call.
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
import br.com.norrivel.divalentini.model.Post
import org.json.JSONObject

class GaleriaDAO {

    companion object {
        /**
         * search may be null and page is passed through without checks; paging rules such as the
         * first page number are left to the server.
         */
        fun getGaleria(context: Context, search: String?, page: Int): TranslateMessage {
            val translateMessage = TranslateMessage()
            val factory = WebServiceFactory()
            if(factory.isInternetDisponivel(context)) {
                try {
                    val sharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

                    val url = Const.getRawUrl + context.getString(R.string.ws_galeria)
                    val parametros = HashMap<String, String>()
                    parametros.put("p_chave", context.getString(R.string.ws_chave))
                    // The page goes out as decimal text, for example 3 becomes "3".
                    parametros.put("p_page", page.toString())
                    // A null search is sent as an empty filter, and surrounding spaces are
                    // trimmed, so "  sala " is sent as "sala".
                    parametros.put("p_filtrar", if(search != null) search.trim() else "")
                    // With no stored user id, "-1" is sent.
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

                    // When codigo is 0, the "posts" array is required: without it getJSONArray
                    // throws and the call ends with codigo 2.
                    if(respostaJSON.getInt("codigo") == 0) {
                        val c = respostaJSON.getJSONArray("posts")
                        var posts = ArrayList<Post>()
                        for(i in 0 until c.length()) {
                            val jsonPost = c.getJSONObject(i)
                            val post = Post()
                            // Each post field is set only when its key exists, so missing keys
                            // leave the Post defaults in place.
                            if(jsonPost.has("titulo")) post.titulo = jsonPost.getString("titulo") ?: ""
                            if(jsonPost.has("capa")) post.capa = jsonPost.getString("capa") ?: ""
                            if(jsonPost.has("arquivo")) post.arquivo = jsonPost.getString("arquivo") ?: ""
                            if(jsonPost.has("tipo")) post.tipo = jsonPost.getString("tipo") ?: ""
                            posts.add(post)
                        }
                        translateMessage.obj = posts
                    } else
                        translateMessage.codigo = 2

                    // The server's "mensagem" is used on both branches. If it is missing, the
                    // catch sets codigo 2 while obj may already hold the posts.
                    translateMessage.mensagem = respostaJSON.getString("mensagem")

                } catch (e: Exception) {
                    e.printStackTrace()

                    translateMessage.codigo = 2
                    // Falls back to toString when the exception has no localized message.
                    translateMessage.mensagem = e.localizedMessage ?: e.toString()
                }
            } else {
                translateMessage.codigo = 2
                translateMessage.mensagem = context.getString(R.string.nao_ha_conexao_com_internet)
            }
            // This logs every outcome at error level, successes included.
            Log.e("ERRO", translateMessage.mensagem)
            return translateMessage
        }
    }

}
