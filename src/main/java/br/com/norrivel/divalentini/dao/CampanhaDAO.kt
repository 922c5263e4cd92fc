/*
 * Fetches quick-purchase campaigns and turns the JSON reply into Campanha objects, each carrying
 * its products parsed by CompraRapidaDao.leItem. Both calls start from CompraRapidaDao.parametros
 * and go through CompraRapidaDao.envia. The reader lambda runs only when the reply's codigo is 0,
 * and runs inside envia's try, so a parse exception becomes code 2 there.
 */
package br.com.norrivel.divalentini.dao

import android.content.Context
import br.com.norrivel.divalentini.R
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
            return CompraRapidaDao.envia(context, R.string.ws_campanhas, CompraRapidaDao.parametros(context)) { json ->
                val campanhas = ArrayList<Campanha>()
                // getJSONArray throws when "campanhas" is missing, so a success reply without the
                // list ends as code 2, not as an empty list.
                val jsonCampanhas = json.getJSONArray("campanhas")
                for (i in 0 until jsonCampanhas.length()) {
                    campanhas.add(leCampanha(jsonCampanhas.getJSONObject(i)))
                }
                TranslateMessage(0, json.getString("mensagem"), null, campanhas)
            }
        }

        fun getCampanha(context: Context, idCampanha: Long): TranslateMessage {
            val params = CompraRapidaDao.parametros(context)
            // parametros builds a new map on each call, so this key does not reach other requests.
            params["p_id_campanha"] = idCampanha.toString()
            return CompraRapidaDao.envia(context, R.string.ws_campanha, params) { json ->
                TranslateMessage(0, json.getString("mensagem"), null, leCampanha(json.getJSONObject("campanha")))
            }
        }

        private fun leCampanha(json: JSONObject): Campanha {
            val campanha = Campanha()
            // id_campanha is required (getLong throws without it); the text fields become "" when
            // absent.
            campanha.idCampanha = json.getLong("id_campanha")
            campanha.titulo = json.optString("titulo")
            campanha.descricao = json.optString("descricao")
            campanha.urlImagem = json.optString("url_imagem")
            val produtos = ArrayList<CompraRapidaItem>()
            // A campaign without "produtos" gets an empty list, not null.
            val jsonProdutos = json.optJSONArray("produtos") ?: JSONArray()
            for (i in 0 until jsonProdutos.length()) {
                produtos.add(CompraRapidaDao.leItem(jsonProdutos.getJSONObject(i)))
            }
            campanha.produtos = produtos
            return campanha
        }
    }
}
