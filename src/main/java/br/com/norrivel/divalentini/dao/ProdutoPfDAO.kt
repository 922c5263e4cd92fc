/*
 * Fetches the current user's products from the wsProdutosPosteFacil service and turns its items
 * array into ProdutoPF objects, optionally narrowed to one theme. A single companion function does
 * the whole round trip: it checks connectivity, sends a GET with the key and user ID as query
 * parameters, parses the JSON and packs the outcome into a TranslateMessage. Unlike the logo and
 * seal lookups, the success code and message come from the server's response instead of being
 * fixed values.
 */
package br.com.norrivel.divalentini.dao

import android.content.Context
import android.net.Uri

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.WebServiceFactory
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.ProdutoPF

import java.util.ArrayList

import org.json.JSONObject

class ProdutoPfDAO {

    companion object {

        /**
         * When idTema is 0, every product is returned. Any other value keeps only items whose
         * idTema equals it; an item without id_tema keeps the model's starting idTema and is
         * compared using that value.
         */
        fun getProdutos(context: Context, idTema: Long): TranslateMessage {

            val message = TranslateMessage()
            val wsFactory = WebServiceFactory()

            if (wsFactory.isInternetDisponivel(context)) {

                try {

                    val prefs = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val url = Uri.parse(context.getString(R.string.ws_url_poste_mais) +
                            "Service.asmx/wsProdutosPosteFacil")
                            .buildUpon()
                            .appendQueryParameter("p_chave", context.getString(R.string.ws_chave))
                            .appendQueryParameter("p_id_usuario", prefs.getInt(Keys.USUARIO.ID_USUARIO, -1).toString())
                            .build()
                            .toString()

                    val retorno = wsFactory.getString(url)
                    val jsonObject = JSONObject(retorno)

                    val lista = ArrayList<ProdutoPF>()

                    if (jsonObject.has("items")) {

                        val itens = jsonObject.getJSONArray("items")

                        // An empty items array gives the range 0..-1, so nothing is added and the
                        // list stays empty.
                        for (i in 0..(itens.length() - 1)) {

                            val item = itens.getJSONObject(i)
                            val produto = ProdutoPF()

                            if(item.has("id_produto"))
                                produto.idProduto = item.getLong("id_produto")

                            if(item.has("titulo"))
                                produto.titulo = item.getString("titulo")

                            if(item.has("url_imagem"))
                                produto.urlImagem = item.getString("url_imagem")

                            if(item.has("id_tema"))
                                produto.idTema = item.getLong("id_tema")

                            // Without a theme (0, as the editor opens the list) every product is kept.
                            if (idTema == 0L || produto.idTema == idTema)
                                lista.add(produto)

                        }

                    }

                    // The code and text are taken from the response's codigo and mensagem fields.
                    // If either is missing, the getter throws before obj is set, and the catch
                    // reports codigo 2.
                    message.codigo = jsonObject.getInt("codigo")
                    message.mensagem = jsonObject.getString("mensagem")
                    message.obj = lista

                } catch (ex: Exception) {

                    // Network, JSON or missing-field errors all end here with codigo 2 and the
                    // exception's localized message.
                    ex.printStackTrace()
                    message.codigo = 2
                    message.mensagem = ex.localizedMessage

                }

            } else {

                message.codigo = 2
                message.mensagem = context.getString(R.string.nao_ha_conexao_com_internet)

            }

            return message

        }

    }

}
