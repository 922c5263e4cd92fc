/*
 * Fetches training categories, the trainings in one category and the contents of one training from
 * a web service, and turns the JSON replies into model objects handed to a caller-supplied
 * callback. All three companion functions follow the same path. They check connectivity with
 * WebServiceFactory and build a POST parameter map from the stored user id and Dispositivo device
 * data. They then call postString, read "codigo", and only when it is 0 walk the reply's array
 * into model objects. Failures reach the callback as code 2, a message and a null list, and the
 * callback is invoked inside the function before it returns.
 */
package br.com.norrivel.divalentini.dao

import android.app.Activity
import android.content.Context
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.extensions.StringExtensions
import br.com.norrivel.divalentini.factory.WebServiceFactory
import br.com.norrivel.divalentini.helper.Const
import br.com.norrivel.divalentini.helper.Dispositivo
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.model.Treinamento
import br.com.norrivel.divalentini.model.TreinamentoCategoria
import br.com.norrivel.divalentini.model.TreinamentoConteudo
import org.json.JSONObject

/**
 * Holds no instance state; every operation is a companion function that creates its own
 * WebServiceFactory per call.
 */
class TreinamentoDAO {

    companion object {

        /**
         * Callback outcomes: on success, code 0, the server's "mensagem" and the parsed list. When
         * the server reports a non-zero code, 2 with the server's message. On an exception, 2 with
         * the exception's message. When offline, 2 with a localized no-connection string.
         */
        fun getCategorias(context: Context,
                          callback: (codigo: Int, mensagem: String, categorias: ArrayList<TreinamentoCategoria>?) -> Unit) {
            val service = WebServiceFactory()
            if (service.isInternetDisponivel(context)) {

                // Set just before the success callback, so an exception thrown from inside that
                // callback is logged but does not make the catch block invoke the callback a
                // second time.
                var entregue = false
                try {
                    // Same preferences file the other two functions read; it supplies only the
                    // stored user id here.
                    val keys = context.getSharedPreferences("properties_keys", Activity.MODE_PRIVATE)

                    val url = Const.getRawUrl + context.getString(R.string.ws_treinamentos_categorias)

                    val parametros: HashMap<String, String> = HashMap()
                    parametros["p_chave"] = context.getString(R.string.ws_chave)
                    // When no user id has been stored, the default -1 is sent, so the server
                    // receives "-1".
                    parametros["p_id_usuario"] = keys.getInt(Keys.USUARIO.ID_USUARIO, -1).toString()
                    parametros["p_udid"] = Dispositivo.getUDID(context)
                    parametros["p_modelo"] = Dispositivo.getModelo()
                    parametros["p_app_id"] = Dispositivo.getAppID(context)
                    parametros["p_os"] = Dispositivo.getOS()
                    parametros["p_versao_os"] = Dispositivo.getVersaoOS()
                    parametros["p_versao_app"] = Dispositivo.getVersaoApp(context)
                    parametros["p_assinatura"] = " "

                    // The reply is parsed as a JSON object directly. An empty or non-JSON body
                    // makes the JSONObject constructor throw, which ends up as a code 2 callback
                    // below.
                    val result = service.postString(url, parametros)
                    val jsonObject = JSONObject(result)

                    // getInt throws if "codigo" is absent or not numeric, which is again reported
                    // through the catch block.
                    val codigo = jsonObject.getInt("codigo")

                    // Only 0 counts as success. Any other server code is replaced by 2 in the
                    // callback, so callers cannot tell server codes apart here.
                    if (codigo == 0) {
                        val categoriasJSON = jsonObject.getJSONArray("categorias_treinamentos")

                        val categorias: ArrayList<TreinamentoCategoria> = ArrayList()
                        for (i in 0 until categoriasJSON.length()) {
                            val categoriaJSON = categoriasJSON.getJSONObject(i)

                            val categoria = TreinamentoCategoria()
                            // Each key is optional. An item lacking "ID_TREINAMENTO_CATEGORIA" or
                            // "NOME" keeps the model's default for that field and is still added
                            // to the list.
                            if (categoriaJSON.has("ID_TREINAMENTO_CATEGORIA"))
                                categoria.id = categoriaJSON.getInt("ID_TREINAMENTO_CATEGORIA")

                            if (categoriaJSON.has("NOME"))
                                categoria.nome = categoriaJSON.getString("NOME")

                            categorias.add(categoria)
                        }

                        // Reads "codigo" again. Inside this branch it is always 0, so a successful
                        // callback always receives 0.
                        val codigoWeb = jsonObject.getInt("codigo")
                        val mensagem = jsonObject.getString("mensagem")

                        entregue = true
                        // An empty "categorias_treinamentos" array yields an empty list, not null,
                        // so null in the callback signals failure only.
                        callback.invoke(codigoWeb, mensagem, categorias)
                    } else {
                        val mensagem = jsonObject.getString("mensagem")
                        callback.invoke(2, mensagem, null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    if (!entregue)
                        // Reached for network, JSON or missing-key errors, including a missing
                        // "mensagem", as long as the success callback was not yet invoked.
                        callback.invoke(2, e.localizedMessage, null)
                }

            } else {
                // No request is attempted without connectivity; the message comes from the app's
                // string resources.
                callback.invoke(2, context.getString(R.string.nao_ha_conexao_com_internet), null)
            }
        }

        /**
         * Same flow as getCategorias, filtered by category id. Each training may carry a nested
         * "CONTEUDOS" array that is parsed into TreinamentoConteudo objects with the same field
         * mapping as getTreinamentosConteudos.
         */
        fun getTreinamentos(context: Context, idCategoria: Int,
                            callback: (codigo: Int, mensagem: String, treinamentos: ArrayList<Treinamento>?) -> Unit) {
            val service = WebServiceFactory()
            if (service.isInternetDisponivel(context)) {

                var entregue = false
                try {
                    val keys = context.getSharedPreferences("properties_keys", Activity.MODE_PRIVATE)

                    val url = Const.getRawUrl + context.getString(R.string.ws_treinamentos)

                    val parametros: HashMap<String, String> = HashMap()
                    parametros["p_chave"] = context.getString(R.string.ws_chave)
                    parametros["p_id_usuario"] = keys.getInt(Keys.USUARIO.ID_USUARIO, -1).toString()
                    // The category id is sent as its decimal string, for example 7 becomes "7". No
                    // check is made that it is positive.
                    parametros["p_id_treinamento_categoria"] = idCategoria.toString()
                    parametros["p_udid"] = Dispositivo.getUDID(context)
                    parametros["p_modelo"] = Dispositivo.getModelo()
                    parametros["p_app_id"] = Dispositivo.getAppID(context)
                    parametros["p_os"] = Dispositivo.getOS()
                    parametros["p_versao_os"] = Dispositivo.getVersaoOS()
                    parametros["p_versao_app"] = Dispositivo.getVersaoApp(context)
                    parametros["p_assinatura"] = " "

                    val result = service.postString(url, parametros)
                    val jsonObject = JSONObject(result)

                    val codigo = jsonObject.getInt("codigo")

                    if (codigo == 0) {
                        val treinamentosJSON = jsonObject.getJSONArray("treinamentos")

                        val treinamentos: ArrayList<Treinamento> = ArrayList()
                        for (i in 0 until treinamentosJSON.length()) {

                            val treinamentoJSON = treinamentosJSON.getJSONObject(i)

                            val treinamento = Treinamento()
                            if (treinamentoJSON.has("ID_TREINAMENTO"))
                                treinamento.id = treinamentoJSON.getInt("ID_TREINAMENTO")

                            if (treinamentoJSON.has("NOME"))
                                treinamento.nome = treinamentoJSON.getString("NOME")

                            if (treinamentoJSON.has("TIPO"))
                                treinamento.tipo = treinamentoJSON.getString("TIPO")

                            // When "CONTEUDOS" is absent, treinamento.conteudos is never assigned
                            // and keeps whatever default Treinamento gives it. When the array is
                            // present but empty, an empty list is assigned.
                            if (treinamentoJSON.has("CONTEUDOS")) {

                                val conteudos: ArrayList<TreinamentoConteudo> = ArrayList()
                                val conteudosJSON = treinamentoJSON.getJSONArray("CONTEUDOS")
                                // Uses j so the inner loop does not shadow the outer index i over
                                // trainings.
                                for (j in 0 until conteudosJSON.length()) {

                                    val conteudoJSON = conteudosJSON.getJSONObject(j)

                                    val conteudo = TreinamentoConteudo()
                                    if (conteudoJSON.has("ID_TREINAMENTO_CONTEUDO"))
                                        conteudo.id = conteudoJSON.getInt("ID_TREINAMENTO_CONTEUDO")

                                    if (conteudoJSON.has("NOME_ARQUIVO"))
                                        conteudo.nome = conteudoJSON.getString("NOME_ARQUIVO")

                                    if (conteudoJSON.has("MIMETYPE_ARQUIVO"))
                                        conteudo.mimeType = conteudoJSON.getString("MIMETYPE_ARQUIVO")

                                    if (conteudoJSON.has("URL_ARQUIVO"))
                                        conteudo.url = conteudoJSON.getString("URL_ARQUIVO")

                                    if (conteudoJSON.has("ARQUIVO"))
                                        conteudo.arquivo = conteudoJSON.getString("ARQUIVO")

                                    // The date is only converted when the key exists; otherwise
                                    // dataAlteracaoArquivo keeps the model's default.
                                    if (conteudoJSON.has("DATA_ALTERACAO_ARQUIVO")) {
                                        val dataWs = conteudoJSON.getString("DATA_ALTERACAO_ARQUIVO")
                                        // toSQLiteCalendar is an extension declared inside
                                        // StringExtensions, so with(StringExtensions) is needed to
                                        // bring it into scope for the string. Any exception it
                                        // throws aborts the whole parse and yields a code 2
                                        // callback.
                                        conteudo.dataAlteracaoArquivo = with(StringExtensions) { dataWs.toSQLiteCalendar() }
                                    }

                                    conteudos.add(conteudo)
                                }

                                // Assigned once after the inner loop, so a training never exposes
                                // a partially filled contents list.
                                treinamento.conteudos = conteudos
                            }

                            treinamentos.add(treinamento)
                        }

                        val codigoWeb = jsonObject.getInt("codigo")
                        val mensagem = jsonObject.getString("mensagem")

                        entregue = true
                        callback.invoke(codigoWeb, mensagem, treinamentos)
                    } else {
                        val codigoWeb = jsonObject.getInt("codigo")
                        val mensagem = jsonObject.getString("mensagem")
                        callback.invoke(codigoWeb, mensagem, null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    if (!entregue)
                        callback.invoke(2, e.localizedMessage, null)
                }

            } else {
                callback.invoke(2, context.getString(R.string.nao_ha_conexao_com_internet), null)
            }
        }

        /**
         * Same flow again, keyed by training id. It returns the flat "conteudos" array typed as
         * List, so callers cannot add to it through this signature.
         */
        fun getTreinamentosConteudos(context: Context, idTreinamento: Int,
                                     callback: (codigo: Int,
                                                mensagem: String,
                                                conteudos: List<TreinamentoConteudo>?) -> Unit) {
            val service = WebServiceFactory()
            if (service.isInternetDisponivel(context)) {

                var entregue = false
                try {
                    val keys = context.getSharedPreferences("properties_keys", Activity.MODE_PRIVATE)

                    val url = Const.getRawUrl + context.getString(R.string.ws_treinamentos_conteudos)

                    val parametros: HashMap<String, String> = HashMap()
                    parametros["p_chave"] = context.getString(R.string.ws_chave)
                    parametros["p_id_usuario"] = keys.getInt(Keys.USUARIO.ID_USUARIO, -1).toString()
                    // The training id replaces the category id sent by getTreinamentos. The
                    // remaining parameters are identical across all three requests.
                    parametros["p_id_treinamento"] = idTreinamento.toString()
                    parametros["p_udid"] = Dispositivo.getUDID(context)
                    parametros["p_modelo"] = Dispositivo.getModelo()
                    parametros["p_app_id"] = Dispositivo.getAppID(context)
                    parametros["p_os"] = Dispositivo.getOS()
                    parametros["p_versao_os"] = Dispositivo.getVersaoOS()
                    parametros["p_versao_app"] = Dispositivo.getVersaoApp(context)
                    parametros["p_assinatura"] = " "

                    val result = service.postString(url, parametros)
                    val jsonObject = JSONObject(result)

                    val codigo = jsonObject.getInt("codigo")

                    if (codigo == 0) {
                        // getJSONArray throws when "conteudos" is missing even though codigo is 0.
                        // That surfaces as code 2 with the JSON exception's message.
                        val conteudosJSON = jsonObject.getJSONArray("conteudos")

                        val conteudos: ArrayList<TreinamentoConteudo> = ArrayList()
                        for (i in 0 until conteudosJSON.length()) {
                            val conteudoJSON = conteudosJSON.getJSONObject(i)

                            // Field mapping matches the nested contents in getTreinamentos, so a
                            // change to the reply format must be made in both places.
                            val conteudo = TreinamentoConteudo()
                            if (conteudoJSON.has("ID_TREINAMENTO_CONTEUDO"))
                                conteudo.id = conteudoJSON.getInt("ID_TREINAMENTO_CONTEUDO")

                            if (conteudoJSON.has("NOME_ARQUIVO"))
                                conteudo.nome = conteudoJSON.getString("NOME_ARQUIVO")

                            if (conteudoJSON.has("MIMETYPE_ARQUIVO"))
                                conteudo.mimeType = conteudoJSON.getString("MIMETYPE_ARQUIVO")

                            if (conteudoJSON.has("URL_ARQUIVO"))
                                conteudo.url = conteudoJSON.getString("URL_ARQUIVO")

                            if (conteudoJSON.has("ARQUIVO"))
                                conteudo.arquivo = conteudoJSON.getString("ARQUIVO")

                            if (conteudoJSON.has("DATA_ALTERACAO_ARQUIVO")) {
                                val dataWs = conteudoJSON.getString("DATA_ALTERACAO_ARQUIVO")
                                // Same conversion as in getTreinamentos; an unparseable date there
                                // or here fails the whole request rather than just the one item.
                                conteudo.dataAlteracaoArquivo = with(StringExtensions) { dataWs.toSQLiteCalendar() }
                            }

                            conteudos.add(conteudo)
                        }

                        val codigoWeb = jsonObject.getInt("codigo")
                        val mensagem = jsonObject.getString("mensagem")

                        entregue = true
                        callback.invoke(codigoWeb, mensagem, conteudos)
                    } else {
                        val mensagem = jsonObject.getString("mensagem")
                        // Non-zero server codes are flattened to 2 here, matching getCategorias
                        // but not getTreinamentos.
                        callback.invoke(2, mensagem, null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    if (!entregue)
                        callback.invoke(2, e.localizedMessage, null)
                }

            } else {
                // Offline outcome, identical to the other two functions.
                callback.invoke(2, context.getString(R.string.nao_ha_conexao_com_internet), null)
            }
        }

    }

}
