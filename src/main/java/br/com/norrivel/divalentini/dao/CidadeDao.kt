/*
 * Fetches the list of cities from the web service and returns them in a TranslateMessage. It sends
 * the same POST form of service key, stored user id and device fields as the other lookups. Unlike
 * a purely local check, it trusts the server's "codigo": only when that is 0 does it parse the
 * "itens" array into Cidade objects. Either way it passes the server's codigo and mensagem through
 * unchanged. Missing connectivity or any exception produces codigo 2, and for exceptions the
 * message is the full stack trace.
 */
package br.com.norrivel.divalentini.dao

import android.content.Context
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.WebServiceFactory
import br.com.norrivel.divalentini.helper.Const
import br.com.norrivel.divalentini.helper.Dispositivo
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Cidade
import org.json.JSONObject
import java.io.PrintWriter
import java.io.StringWriter

class CidadeDao {

    companion object {
        /**
         * The outcome is always returned, never thrown: the server's codigo on a readable reply,
         * or 2 locally; obj is filled only on the success path.
         */
        fun getCidades(context: Context): TranslateMessage {
            val factory = WebServiceFactory()
            val translate = TranslateMessage()
            if(factory.isInternetDisponivel(context)) {
                try {
                    val sharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

                    //pegar registros
                    val url = Const.getUrl + context.getString(R.string.ws_busca_cidades)
                    val parametro = HashMap<String, String>()
                    parametro.put("p_chave", context.getString(R.string.ws_chave))
                    // A missing stored id falls back to -1 and is sent as the text "-1".
                    val idUsuario = sharedPreferences.getInt(Keys.USUARIO.ID_USUARIO, -1).toString()
                    parametro.put("p_id_usuario", idUsuario)
                    val udid = Dispositivo.getUDID(context)
                    parametro.put("p_udid", udid)
                    val modelo = Dispositivo.getModelo()
                    parametro.put("p_modelo", modelo)
                    val appId = Dispositivo.getAppID(context)
                    parametro.put("p_app_id", appId)
                    val os = Dispositivo.getOS()
                    parametro.put("p_os", os)
                    val versaoOs = Dispositivo.getVersaoOS()
                    parametro.put("p_versao_os", versaoOs)
                    val versaoApp = Dispositivo.getVersaoApp(context)
                    parametro.put("p_versao_app", versaoApp)
                    val asinatura = ""
                    parametro.put("p_assinatura", asinatura)

                    val respostaTexto = factory.postString(url, parametro)
                    val respostaJSON = JSONObject(respostaTexto)

                    val retornoDado = ArrayList<Cidade>()
                    // A reply with no "codigo" key, or a non-integer one, makes getInt throw, so
                    // it ends in the catch with codigo 2 instead of taking either branch.
                    if(respostaJSON.getInt("codigo") == 0) {

                        //pegar dados
                        val dados = respostaJSON.getJSONArray("itens")
                        for(i in 0 until dados.length()) {
                            val c = Cidade()
                            val jsonCidade = dados.getJSONObject(i)
                            // All three keys are required: a single item without "id_cidade",
                            // "nome" or "sigla_estado" throws and drops the whole list, not just
                            // that item.
                            c.id = jsonCidade.getInt("id_cidade")
                            c.nome = jsonCidade.getString("nome")
                            c.uf = jsonCidade.getString("sigla_estado")
                            retornoDado.add(c)
                        }

                        // On success the caller sees the server's own message, not a local string,
                        // with the parsed list in obj.
                        translate.codigo = respostaJSON.getInt("codigo")
                        translate.mensagem = respostaJSON.getString("mensagem")
                        translate.obj = retornoDado
                    } else {
                        // On a nonzero server code, obj stays unset and the server's value is
                        // copied as is, so callers may see codes other than 0 and 2.
                        translate.codigo = respostaJSON.getInt("codigo")
                        translate.mensagem = respostaJSON.getString("mensagem")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // The stack trace is rendered into a string so that the full trace, not just
                    // the exception text, reaches the caller as mensagem; callers that display
                    // mensagem will show it.
                    val sw = StringWriter()
                    e.printStackTrace(PrintWriter(sw))
                    val exceptionAsString = sw.toString()

                    translate.codigo = 2
                    translate.mensagem = exceptionAsString
                }
            } else {
                translate.codigo = 2
                translate.mensagem = context.getString(R.string.nao_ha_conexao_com_internet)
            }
            return translate
        }
    }

}
