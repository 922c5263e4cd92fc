/*
 * Wraps the favorites web service for ready-delivery products. Each method checks connectivity,
 * then builds a form from a key string resource, the user id stored in SharedPreferences and
 * device details. It posts that form, parses the JSON reply and packs the outcome into a
 * TranslateMessage. The methods live in the companion object and share this skeleton. They keep no
 * state between calls beyond what they read from the preferences file. Exceptions raised while
 * building, sending or parsing are caught and reported as codigo 2 with a message. Successful
 * reads carry parsed models in obj.
 */
package br.com.norrivel.divalentini.dao

import android.content.Context
import android.content.SharedPreferences

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.WebServiceFactory
import br.com.norrivel.divalentini.helper.Const
import br.com.norrivel.divalentini.helper.Dispositivo
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Grade
import br.com.norrivel.divalentini.model.GrupoFavorito
import br.com.norrivel.divalentini.model.Produto

import java.math.BigDecimal

import org.json.JSONObject

/**
 * The class has no fields. All work happens in the companion object, so Kotlin callers invoke
 * these methods on the class name without creating an instance.
 */
class GrupoFavoritoDAO {
    companion object {
        /**
         * Fetches one favorite group, or every favorited item when gfId is -1. Parsed data goes
         * into obj only when the server's codigo is 0. A real id yields a GrupoFavorito with its
         * products; -1 yields a bare MutableList<Produto>, so callers must cast according to the
         * id they passed. On any other codigo, obj is left untouched and codigo and mensagem come
         * straight from the reply.
         */
        fun getGrupoFavorito(context: Context, gfId: Int): TranslateMessage {
            val msg = TranslateMessage()
            val wsf: WebServiceFactory = WebServiceFactory()
            // The connectivity check comes first, so no parameters are built and no request is
            // sent when offline. That branch reports codigo 2 with the localized no-connection
            // string.
            if (wsf.isInternetDisponivel(context)) {
                try {
                    val prefs: SharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val strUrl: String = Const.getUrl + context.getString(R.string.ws_pronta_entrega_favoritos)
                    // gfId -1 lists every favorited item instead of a single group
                    val strGf = if (gfId == -1) "" else gfId.toString()
                    val params: HashMap<String, String> = HashMap()
                    params.put("p_chave", context.getString(R.string.ws_chave))
                    // If no user id was ever stored, the default -1 is sent as the text "-1". The
                    // request still goes out instead of failing locally.
                    params.put("p_id_usuario", prefs.getInt(Keys.USUARIO.ID_USUARIO, -1).toString())
                    params.put("p_id_grupo_favorito", strGf)
                    params.put("p_udid", Dispositivo.getUDID(context))
                    params.put("p_modelo", Dispositivo.getModelo())
                    params.put("p_app_id", Dispositivo.getAppID(context))
                    params.put("p_os", Dispositivo.getOS())
                    params.put("p_versao_os", Dispositivo.getVersaoOS())
                    params.put("p_versao_app", Dispositivo.getVersaoApp(context))
                    params.put("p_assinatura", "")
                    val response: String = wsf.postString(strUrl, params)
                    // A body that is not a JSON object makes this constructor throw JSONException,
                    // which lands in the catch below as codigo 2.
                    val json: JSONObject = JSONObject(response)
                    if (json.getInt("codigo") == 0) {
                        val prontas: MutableList<Produto> = ArrayList()
                        val grupoFavorito: GrupoFavorito = GrupoFavorito()
                        if (gfId == -1) {
                            val array = json.getJSONArray("itens")
                            // For an empty array the range 0..-1 has no elements. The loop is
                            // skipped and an empty list is returned, not an error.
                            for (i in 0..(array.length()-1)) {
                                val itemJson = array.getJSONObject(i)
                                val produto = Produto()
                                val imagens: MutableList<String> = ArrayList()
                                // Each item carries a single image URL, wrapped in a one-element
                                // list to fit the list-typed imagens field.
                                imagens.add(itemJson.getString("imagem"))
                                produto.id = (itemJson.getInt("id_pronta_entrega"))
                                produto.imagens = (imagens)
                                // BigDecimal.valueOf uses the double's shortest decimal form, so a
                                // price of 19.9 stays 19.9.
                                // toPlainString on that value prints it without an exponent.
                                produto.valor = (BigDecimal.valueOf(itemJson.getDouble("preco")))
                                produto.referencia = (itemJson.getString("referencia"))
                                // Products from the all-items listing are built without grades.
                                // Only the single-group branch reads grade rows.
                                prontas.add(produto)
                            }
                            msg.obj = prontas
                        } else {
                            // A specific group nests its id, title and items under grupo_fav. The
                            // all-items reply keeps itens at the top level.
                            val objGF = json.getJSONObject("grupo_fav")
                            grupoFavorito.id = (objGF.getInt("id_grupo_favorito"))
                            grupoFavorito.titulo = (objGF.getString("titulo"))
                            val array = objGF.getJSONArray("itens")
                            for (i in 0..(array.length() - 1)) {
                                val itemJson = array.getJSONObject(i)
                                val produto = Produto()
                                // grades is a list of lists, but each product gets exactly one
                                // inner list holding all of its grade rows. An item with three
                                // grade entries g1, g2 and g3 ends up as [[g1, g2, g3]].
                                val grades: MutableList<List<Grade>> = ArrayList()
                                val listGrades: MutableList<Grade> = ArrayList()
                                val imagensProduto: MutableList<String> = ArrayList()
                                imagensProduto.add(itemJson.getString("imagem"))
                                val arrayGrades = itemJson.getJSONArray("grades")
                                for (j in 0..(arrayGrades.length() - 1)) {
                                    val objGrade = arrayGrades.getJSONObject(j)
                                    val grade = Grade()
                                    grade.id = (objGrade.getInt("id_pronta_entrega_grade"))
                                    grade.idGrade = (objGrade.getInt("id_grade_item"))
                                    // numero is kept as a string while the ids and quantidade are
                                    // read as ints. A non-numeric quantidade therefore throws and
                                    // aborts the whole parse.
                                    grade.numero = (objGrade.getString("numero"))
                                    grade.qtd = (objGrade.getInt("quantidade"))
                                    listGrades.add(grade)
                                }
                                grades.add(listGrades)
                                produto.id = (itemJson.getInt("id_pronta_entrega"))
                                produto.imagens = (imagensProduto)
                                produto.valor = (BigDecimal.valueOf(itemJson.getDouble("preco")))
                                produto.referencia = (itemJson.getString("referencia"))
                                produto.grades = (grades)
                                prontas.add(produto)
                            }
                            grupoFavorito.produtos = (prontas)
                            // The group is assigned only after every item has parsed. A missing
                            // key in any item throws before obj is set, so no partial group is
                            // returned.
                            msg.obj = grupoFavorito
                        }
                    }
                    // codigo and mensagem are read after the parse. A reply with codigo 0 but no
                    // mensagem key still throws and ends as codigo 2, even though obj may already
                    // hold the parsed data.
                    msg.codigo = (json.getInt("codigo"))
                    msg.mensagem = (json.getString("mensagem"))
                } catch (e: Exception) {
                    e.printStackTrace()
                    msg.codigo = (2)
                    // The caught exception's message becomes mensagem. The text shown is whatever
                    // the parser or network layer produced, not a localized string.
                    msg.mensagem = (e.localizedMessage)
                }

            } else {
                msg.codigo = (2)
                msg.mensagem = (context.getString(R.string.nao_ha_conexao_com_internet))
            }
            return msg
        }

        @JvmStatic
        fun prontaEntregaDetalhesFavoritado(context: Context, id: Int): TranslateMessage {
            val msg = TranslateMessage()
            val wsf: WebServiceFactory = WebServiceFactory()
            if (wsf.isInternetDisponivel(context)) {
                try {
                    val prefs: SharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val strUrl = Const.getUrl + context.getString(R.string.ws_pronta_entrega_detalhes_favoritado)
                    val params: HashMap<String, String> = HashMap()
                    params.put("p_chave", context.getString(R.string.ws_chave))
                    params.put("p_id_usuario", prefs.getInt(Keys.USUARIO.ID_USUARIO, -1).toString())
                    params.put("p_id_item_pronta_entrega", id.toString())
                    params.put("p_udid", Dispositivo.getUDID(context))
                    params.put("p_modelo", Dispositivo.getModelo())
                    params.put("p_app_id", Dispositivo.getAppID(context))
                    params.put("p_os", Dispositivo.getOS())
                    params.put("p_versao_os", Dispositivo.getVersaoOS())
                    params.put("p_versao_app", Dispositivo.getVersaoApp(context))
                    params.put("p_assinatura", " ")
                    val response: String = wsf.postString(strUrl, params)
                    val objFav = JSONObject(response)
                    // favoritado is read as a string and compared with "1". getString also
                    // converts a numeric 1 to "1", so both encodings count as favorited and any
                    // other value counts as not. It is read before codigo, so an error reply
                    // lacking this key throws and surfaces as codigo 2 instead of the server's own
                    // code and message.
                    val isFavoritado: Boolean = (objFav.getString("favoritado") == "1")
                    msg.codigo = (objFav.getInt("codigo"))
                    msg.mensagem = (objFav.getString("mensagem"))
                    // obj is set regardless of codigo. A reply with a non-zero code but a
                    // favoritado field still delivers a Boolean.
                    msg.obj = isFavoritado
                } catch (e: Exception) {
                    e.printStackTrace()
                    msg.codigo = (2)
                    msg.mensagem = (e.localizedMessage)
                }

            } else {
                msg.codigo = (2)
                msg.mensagem = (context.getString(R.string.nao_ha_conexao_com_internet))
            }
            return msg
        }

        /**
         * Creates a favorite group titled titulo for the stored user. On success, obj holds the
         * integer taken from the reply's item field, the new group's id.
         */
        fun insereGruposFavoritos(context: Context, titulo: String): TranslateMessage {
            val msg: TranslateMessage = TranslateMessage()
            val wsf: WebServiceFactory = WebServiceFactory()
            if (wsf.isInternetDisponivel(context)) {
                try {
                    val prefs: SharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val strUrl: String = Const.getUrl + context.getString(R.string.ws_insere_grupo_favorito)
                    val params: HashMap<String, String> = HashMap()
                    params.put("p_chave", context.getString(R.string.ws_chave))
                    params.put("p_id_usuario", prefs.getInt(Keys.USUARIO.ID_USUARIO, -1).toString())
                    params.put("p_titulo", titulo)
                    params.put("p_udid", Dispositivo.getUDID(context))
                    params.put("p_modelo", Dispositivo.getModelo())
                    params.put("p_app_id", Dispositivo.getAppID(context))
                    params.put("p_os", Dispositivo.getOS())
                    params.put("p_versao_os", Dispositivo.getVersaoOS())
                    params.put("p_versao_app", Dispositivo.getVersaoApp(context))
                    params.put("p_assinatura", " ")
                    val response = wsf.postString(strUrl, params)
                    val objMessage = JSONObject(response)
                    // codigo is compared as a string, and getString turns a numeric 0 into "0", so
                    // both encodings match. Every non-zero server code collapses to 2, so callers
                    // can only tell failures apart by mensagem.
                    if (objMessage.getString("codigo") == "0") {
                        msg.codigo = (0)
                        // If item is absent or not an int, the JSONException replaces this success
                        // with codigo 2 and the exception text.
                        msg.obj = (objMessage.getInt("item"))
                    } else {
                        msg.codigo = (2)
                    }
                    msg.mensagem = (objMessage.getString("mensagem"))
                } catch (e: Exception) {
                    e.printStackTrace()
                    msg.codigo = (2)
                    msg.mensagem = (e.localizedMessage)
                }

            } else {
                msg.codigo = (2)
                msg.mensagem = (context.getString(R.string.nao_ha_conexao_com_internet))
            }
            return msg
        }

        /**
         * Deletes group gf for the stored user. The result carries only codigo 0 or 2 and the
         * server message; obj is never set.
         */
        fun excluiGrupoFavorito(context: Context, gf: Int): TranslateMessage {
            val msg: TranslateMessage = TranslateMessage()
            val wsf: WebServiceFactory = WebServiceFactory()
            if (wsf.isInternetDisponivel(context)) {
                try {
                    val prefs: SharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val strUrl: String = Const.getUrl + context.getString(R.string.ws_exclui_grupo_favorito)
                    val params: HashMap<String, String> = HashMap()
                    params.put("p_chave", context.getString(R.string.ws_chave))
                    params.put("p_id_usuario", prefs.getInt(Keys.USUARIO.ID_USUARIO, -1).toString())
                    params.put("p_id_grupo_favorito", gf.toString())
                    params.put("p_udid", Dispositivo.getUDID(context))
                    params.put("p_modelo", Dispositivo.getModelo())
                    params.put("p_app_id", Dispositivo.getAppID(context))
                    params.put("p_os", Dispositivo.getOS())
                    params.put("p_versao_os", Dispositivo.getVersaoOS())
                    params.put("p_versao_app", Dispositivo.getVersaoApp(context))
                    params.put("p_assinatura", " ")
                    val response: String = wsf.postString(strUrl, params)
                    val objMessage = JSONObject(response)
                    // Same normalization as the insert call: a "0" code stays 0 and anything else
                    // becomes 2.
                    if (objMessage.getString("codigo") == "0") {
                        msg.codigo = (0)
                    } else {
                        msg.codigo = (2)
                    }
                    msg.mensagem = (objMessage.getString("mensagem"))
                } catch (e: Exception) {
                    e.printStackTrace()
                    msg.codigo = (2)
                    msg.mensagem = (e.localizedMessage)
                }

            } else {
                msg.codigo = (2)
                msg.mensagem = (context.getString(R.string.nao_ha_conexao_com_internet))
            }
            return msg
        }

        /**
         * Lists the user's favorite groups as id and title pairs, without their products. Each id
         * is read from id_grupo_favorito, the same key getGrupoFavorito reads for a single group
         * and the value excluiGrupoFavorito posts under p_id_grupo_favorito.
         */
        fun listaGruposFavoritos(context: Context): TranslateMessage {
            val msg: TranslateMessage = TranslateMessage()
            val wsf: WebServiceFactory = WebServiceFactory()
            if (wsf.isInternetDisponivel(context)) {
                try {
                    val prefs: SharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val strUrl: String = Const.getUrl + context.getString(R.string.ws_lista_grupos_favoritos)
                    val params: HashMap<String, String> = HashMap()
                    params.put("p_chave", context.getString(R.string.ws_chave))
                    params.put("p_id_usuario", prefs.getInt(Keys.USUARIO.ID_USUARIO, -1).toString())
                    params.put("p_udid", Dispositivo.getUDID(context))
                    params.put("p_modelo", Dispositivo.getModelo())
                    params.put("p_app_id", Dispositivo.getAppID(context))
                    params.put("p_os", Dispositivo.getOS())
                    params.put("p_versao_os", Dispositivo.getVersaoOS())
                    params.put("p_versao_app", Dispositivo.getVersaoApp(context))
                    params.put("p_assinatura", "")
                    val response: String = wsf.postString(strUrl, params)
                    val objMessage: JSONObject = JSONObject(response)
                    // grupos is created before the codigo check and assigned to obj once the reply
                    // has parsed. A non-zero codigo therefore yields an empty list rather than an
                    // unset obj, unlike getGrupoFavorito.
                    val grupos: MutableList<GrupoFavorito> = ArrayList()
                    if (objMessage.getInt("codigo") == 0) {
                        val itensJson = objMessage.getJSONArray("itens")
                        // As in the other loops, an empty itens array gives the range 0..-1 and
                        // adds no groups.
                        for (i in 0..(itensJson.length() -1)) {
                            val grupo = GrupoFavorito()
                            val itemJson = itensJson.getJSONObject(i)
                            grupo.id = (itemJson.getInt("id_grupo_favorito"))
                            grupo.titulo = (itemJson.getString("titulo"))
                            grupos.add(grupo)
                        }
                    }
                    // Here the server's codigo passes through unchanged instead of being collapsed
                    // to 2.
                    msg.codigo = (objMessage.getInt("codigo"))
                    msg.mensagem = (objMessage.getString("mensagem"))
                    msg.obj = (grupos)
                } catch (e: Exception) {
                    e.printStackTrace()
                    msg.codigo = (2)
                    msg.mensagem = (e.localizedMessage)
                }

            } else {
                msg.codigo = (2)
                msg.mensagem = (context.getString(R.string.nao_ha_conexao_com_internet))
            }

            return msg
        }

        @JvmStatic
        fun favoritaProduto(context: Context, produto: Produto): TranslateMessage {
            val msg = TranslateMessage()
            val wsf: WebServiceFactory = WebServiceFactory()
            if (wsf.isInternetDisponivel(context)) {
                try {
                    val prefs: SharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val strUrl = Const.getUrl + context.getString(R.string.ws_favorita_produto_pronta_entrega)
                    val isFavorito = if (produto.isFavorito) 1 else 0
                    val params = HashMap<String, String>()
                    params.put("p_chave", context.getString(R.string.ws_chave))
                    params.put("p_id_usuario", prefs.getInt(Keys.USUARIO.ID_USUARIO, -1).toString())
                    params.put("p_id_item_pronta_entrega", produto.id.toString())
                    params.put("p_referencia", produto.referencia)
                    // A valor parsed from a price of 19.9 by the readers above is sent back as the
                    // text "19.9".
                    params.put("p_preco", produto.valor.toPlainString())
                    // The single imagem value is sent here, while the parsing methods above fill
                    // the list field imagens.
                    params.put("p_url_imagem", produto.imagem)
                    params.put("p_favorito", isFavorito.toString())
                    params.put("p_udid", Dispositivo.getUDID(context))
                    params.put("p_modelo", Dispositivo.getModelo())
                    params.put("p_app_id", Dispositivo.getAppID(context))
                    params.put("p_os", Dispositivo.getOS())
                    params.put("p_versao_os", Dispositivo.getVersaoOS())
                    params.put("p_versao_app", Dispositivo.getVersaoApp(context))
                    params.put("p_assinatura", " ")
                    val response = wsf.postString(strUrl, params)
                    val jsonObject = JSONObject(response)
                    // On a parsed reply, a fresh TranslateMessage is returned with the server's
                    // codigo and mensagem passed through unchanged. msg is used only for the
                    // offline and exception paths, and no obj is set.
                    return TranslateMessage(jsonObject.getInt("codigo"), jsonObject.getString("mensagem"))
                } catch (e: Exception) {
                    e.printStackTrace()
                    msg.codigo = (2)
                    msg.mensagem = (e.localizedMessage)
                }
            } else {
                msg.codigo = (2)
                msg.mensagem = (context.getString(R.string.nao_ha_conexao_com_internet))
            }
            return msg
        }

        /**
         * Posts to the favorites-clearing endpoint for the stored user, with no item or group id
         * in the form. Reply handling matches excluiGrupoFavorito and reports only 0 or 2 plus the
         * server message.
         */
        fun limparProdutosFavoritos(context: Context): TranslateMessage {
            val msg: TranslateMessage = TranslateMessage()
            val wsf: WebServiceFactory = WebServiceFactory()
            if (wsf.isInternetDisponivel(context)) {
                try {
                    val prefs: SharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val strUrl: String = Const.getUrl + context.getString(R.string.ws_limpar_pronta_entrega_favoritos)
                    val params: HashMap<String, String> = HashMap()
                    params.put("p_chave", context.getString(R.string.ws_chave))
                    params.put("p_id_usuario", prefs.getInt(Keys.USUARIO.ID_USUARIO, -1).toString())
                    params.put("p_udid", Dispositivo.getUDID(context))
                    params.put("p_modelo", Dispositivo.getModelo())
                    params.put("p_app_id", Dispositivo.getAppID(context))
                    params.put("p_os", Dispositivo.getOS())
                    params.put("p_versao_os", Dispositivo.getVersaoOS())
                    params.put("p_versao_app", Dispositivo.getVersaoApp(context))
                    params.put("p_assinatura", " ")
                    val response: String = wsf.postString(strUrl, params)
                    val objMessage = JSONObject(response)
                    // A numeric or string zero both match here, and any other server code becomes
                    // 2.
                    if (objMessage.getString("codigo") == "0") {
                        msg.codigo = (0)
                    } else {
                        msg.codigo = (2)
                    }
                    msg.mensagem = (objMessage.getString("mensagem"))
                } catch (e: Exception) {
                    e.printStackTrace()
                    msg.codigo = (2)
                    msg.mensagem = (e.localizedMessage)
                }

            } else {
                msg.codigo = (2)
                msg.mensagem = (context.getString(R.string.nao_ha_conexao_com_internet))
            }
            // In every path the returned message has codigo and mensagem filled. Only the parsing
            // methods add obj, and only on their success paths.
            return msg
        }
    }
}
