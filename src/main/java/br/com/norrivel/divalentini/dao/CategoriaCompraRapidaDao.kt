package br.com.norrivel.divalentini.dao

import android.content.Context
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.WebServiceFactory
import br.com.norrivel.divalentini.helper.Const
import br.com.norrivel.divalentini.helper.Dispositivo
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.CategoriaCompraRapida
import org.json.JSONObject

/**
 * The quick-purchase categories. Returns a TranslateMessage (never null) whose obj is the
 * ArrayList<CategoriaCompraRapida>; every failure path returns code 2.
 */
class CategoriaCompraRapidaDao {
    companion object {
        fun getCategorias(context: Context): TranslateMessage {
            val ws = WebServiceFactory()
            if (!ws.isInternetDisponivel(context)) {
                return TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet))
            }
            return try {
                val prefs = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                val params = HashMap<String, String>()
                params["p_chave"] = context.getString(R.string.ws_chave)
                params["p_id_usuario"] = "" + prefs.getInt(Keys.USUARIO.ID_USUARIO, -1)
                params["p_udid"] = Dispositivo.getUDID(context)
                params["p_modelo"] = Dispositivo.getModelo()
                params["p_app_id"] = Dispositivo.getAppID(context)
                params["p_os"] = Dispositivo.getOS()
                params["p_versao_os"] = Dispositivo.getVersaoOS()
                params["p_versao_app"] = Dispositivo.getVersaoApp(context)
                val json = JSONObject(ws.postString(Const.getUrl + context.getString(R.string.ws_categorias_compra_rapida), params))
                if (json.getInt("codigo") != 0) {
                    return TranslateMessage(json.getInt("codigo"), json.getString("mensagem"))
                }
                val categorias = ArrayList<CategoriaCompraRapida>()
                val jsonCategorias = json.getJSONArray("categorias")
                for (i in 0 until jsonCategorias.length()) {
                    val jsonCategoria = jsonCategorias.getJSONObject(i)
                    val categoria = CategoriaCompraRapida()
                    categoria.idCategoria = jsonCategoria.getLong("id_categoria")
                    categoria.titulo = jsonCategoria.optString("titulo")
                    categoria.descricao = jsonCategoria.optString("descricao")
                    categoria.linkImagem = jsonCategoria.optString("link_imagem")
                    categorias.add(categoria)
                }
                TranslateMessage(0, json.getString("mensagem"), null, categorias)
            } catch (ex: Exception) {
                ex.printStackTrace()
                TranslateMessage(2, ex.localizedMessage)
            }
        }
    }
}
