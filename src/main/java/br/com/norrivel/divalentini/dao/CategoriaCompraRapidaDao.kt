/*
 * Fetches the quick-purchase categories through CompraRapidaDao.envia with the common parameters
 * and maps each JSON entry to a CategoriaCompraRapida. The mapping runs only on codigo 0, inside
 * envia's try.
 */
package br.com.norrivel.divalentini.dao

import android.content.Context
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.CategoriaCompraRapida

/**
 * The quick-purchase categories. Returns a TranslateMessage (never null) whose obj is the
 * ArrayList<CategoriaCompraRapida>; every failure path returns code 2.
 */
class CategoriaCompraRapidaDao {
    companion object {
        fun getCategorias(context: Context): TranslateMessage {
            return CompraRapidaDao.envia(context, R.string.ws_categorias_compra_rapida, CompraRapidaDao.parametros(context)) { json ->
                val categorias = ArrayList<CategoriaCompraRapida>()
                // "categorias" is required here: without it getJSONArray throws and envia returns
                // code 2 instead of an empty list.
                val jsonCategorias = json.getJSONArray("categorias")
                for (i in 0 until jsonCategorias.length()) {
                    val jsonCategoria = jsonCategorias.getJSONObject(i)
                    val categoria = CategoriaCompraRapida()
                    // Each entry needs id_categoria; titulo, descricao and link_imagem become ""
                    // when absent.
                    categoria.idCategoria = jsonCategoria.getLong("id_categoria")
                    categoria.titulo = jsonCategoria.optString("titulo")
                    categoria.descricao = jsonCategoria.optString("descricao")
                    categoria.linkImagem = jsonCategoria.optString("link_imagem")
                    categorias.add(categoria)
                }
                TranslateMessage(0, json.getString("mensagem"), null, categorias)
            }
        }
    }
}
