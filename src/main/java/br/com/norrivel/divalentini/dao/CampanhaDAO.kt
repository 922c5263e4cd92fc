package br.com.norrivel.divalentini.dao

import android.content.Context
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.WebServiceFactory
import br.com.norrivel.divalentini.helper.Const
import br.com.norrivel.divalentini.helper.Dispositivo
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Campanha
import br.com.norrivel.divalentini.model.CompraRapidaItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * The quick-purchase campaigns: the list (obj = ArrayList<Campanha>) and one campaign with its products (obj =
 * Campanha). Returns a TranslateMessage (never null); every failure path returns code 2.
 */
class CampanhaDAO {
    companion object {
        fun getCampanhas(context: Context): TranslateMessage {
            return envia(context, R.string.ws_campanhas, HashMap()) { json ->
                val campanhas = ArrayList<Campanha>()
                val jsonCampanhas = json.getJSONArray("campanhas")
                for (i in 0 until jsonCampanhas.length()) {
                    campanhas.add(leCampanha(jsonCampanhas.getJSONObject(i)))
                }
                TranslateMessage(0, json.getString("mensagem"), null, campanhas)
            }
        }

        fun getCampanha(context: Context, idCampanha: Long): TranslateMessage {
            val extras = HashMap<String, String>()
            extras["p_id_campanha"] = idCampanha.toString()
            return envia(context, R.string.ws_campanha, extras) { json ->
                TranslateMessage(0, json.getString("mensagem"), null, leCampanha(json.getJSONObject("campanha")))
            }
        }

        private fun leCampanha(json: JSONObject): Campanha {
            val campanha = Campanha()
            campanha.idCampanha = json.getLong("id_campanha")
            campanha.titulo = json.optString("titulo")
            campanha.descricao = json.optString("descricao")
            campanha.urlImagem = json.optString("url_imagem")
            val produtos = ArrayList<CompraRapidaItem>()
            val jsonProdutos = json.optJSONArray("produtos") ?: JSONArray()
            for (i in 0 until jsonProdutos.length()) {
                produtos.add(CompraRapidaDao.leItem(jsonProdutos.getJSONObject(i)))
            }
            campanha.produtos = produtos
            return campanha
        }

        private fun envia(context: Context, endpoint: Int, extras: HashMap<String, String>, le: (JSONObject) -> TranslateMessage): TranslateMessage {
            val ws = WebServiceFactory()
            if (!ws.isInternetDisponivel(context)) {
                return TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet))
            }
            return try {
                val prefs = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                val params = HashMap<String, String>(extras)
                params["p_chave"] = context.getString(R.string.ws_chave)
                params["p_id_usuario"] = "" + prefs.getInt(Keys.USUARIO.ID_USUARIO, -1)
                params["p_udid"] = Dispositivo.getUDID(context)
                params["p_modelo"] = Dispositivo.getModelo()
                params["p_app_id"] = Dispositivo.getAppID(context)
                params["p_os"] = Dispositivo.getOS()
                params["p_versao_os"] = Dispositivo.getVersaoOS()
                params["p_versao_app"] = Dispositivo.getVersaoApp(context)
                val json = JSONObject(ws.postString(Const.getUrl + context.getString(endpoint), params))
                if (json.getInt("codigo") != 0) {
                    TranslateMessage(json.getInt("codigo"), json.getString("mensagem"))
                } else {
                    le(json)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                TranslateMessage(2, ex.localizedMessage)
            }
        }
    }
}
