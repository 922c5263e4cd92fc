/*
 * Talks to the quick-purchase web service. Every request, here and in CampanhaDAO and
 * CategoriaCompraRapidaDao, starts from parametros, adds its own fields, and goes through envia.
 * envia checks connectivity, posts, and calls the given reader only when the reply's codigo is 0.
 * The readers leItem, leCor and leEmpresas are shared, so renaming a JSON field they read affects
 * every call that uses them.
 */
package br.com.norrivel.divalentini.dao

import android.content.Context
import android.text.TextUtils
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.WebServiceFactory
import br.com.norrivel.divalentini.helper.Const
import br.com.norrivel.divalentini.helper.Dispositivo
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.CompraRapidaItem
import br.com.norrivel.divalentini.model.Empresa
import br.com.norrivel.divalentini.model.Produto
import br.com.norrivel.divalentini.model.Slide
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Quick purchase: the catalogue (products with their colours, slides), adding a colour to the cart, removing it,
 * and the wish list. Each function checks connectivity, sends one POST and returns the outcome as a
 * TranslateMessage (never null); every failure path returns code 2.
 */
class CompraRapidaDao {
    companion object {

        /**
         * The catalogue: params[0] ArrayList<CompraRapidaItem>, params[1] ArrayList<Slide>. With idCategoria the
         * server lists only that category's products.
         */
        fun getProdutos(context: Context, idCategoria: Long?): TranslateMessage {
            val params = parametros(context)
            // A null category is sent as an empty value rather than leaving the key out.
            params["p_id_categoria"] = idCategoria?.toString() ?: ""
            return envia(context, R.string.ws_compra_rapida_produtos, params) { json ->
                val itens = ArrayList<CompraRapidaItem>()
                // Missing "produtos" or "slides" arrays give empty lists.
                val jsonProdutos = json.optJSONArray("produtos") ?: JSONArray()
                for (i in 0 until jsonProdutos.length()) {
                    itens.add(leItem(jsonProdutos.getJSONObject(i)))
                }
                val slides = ArrayList<Slide>()
                val jsonSlides = json.optJSONArray("slides") ?: JSONArray()
                for (i in 0 until jsonSlides.length()) {
                    val jsonSlide = jsonSlides.getJSONObject(i)
                    val slide = Slide()
                    // optLong gives 0 when id_slide is absent.
                    slide.idSlide = jsonSlide.optLong("id_slide")
                    slide.titulo = jsonSlide.optString("titulo")
                    slide.urlImagem = jsonSlide.optString("url_imagem")
                    slides.add(slide)
                }
                // envia already checked that this codigo is 0.
                TranslateMessage(json.getInt("codigo"), json.getString("mensagem"), null, itens, slides)
            }
        }

        /**
         * One product with its colours: params[0] CompraRapidaItem (produtos = the colours), params[1]
         * ArrayList<Empresa> (the stores the user buys for), params[2] phone, params[3] the open cart id, params[4]
         * the representative's name.
         */
        fun getProdutoCores(context: Context, idProduto: Long): TranslateMessage {
            val params = parametros(context)
            params["p_id_produto"] = idProduto.toString()
            return envia(context, R.string.ws_compra_rapida_produto_cores, params) { json ->
                val item = leItem(json.getJSONObject("produto"))
                val empresas = leEmpresas(json)
                // These optional fields stay null when absent, so callers can tell a missing value
                // from an empty one.
                val telefone: String? = if (json.has("telefone")) json.getString("telefone") else null
                val idCarrinho: Long? = if (json.has("id_carrinho")) json.getLong("id_carrinho") else null
                val nomeRep: String? = if (json.has("nome_rep")) json.getString("nome_rep") else null
                TranslateMessage(json.getInt("codigo"), json.getString("mensagem"), null, item, empresas, telefone, idCarrinho, nomeRep)
            }
        }

        /**
         * Puts one colour in a cart: the given cart, or else the user's open cart of the given store (the
         * server opens one when there is none).
         */
        fun compraItem(context: Context, idProdutoCor: Long, idCarrinho: Long?, idEmpresa: Int?): TranslateMessage {
            val params = parametros(context)
            params["p_id_produto_cor"] = idProdutoCor.toString()
            // Null cart and store ids are sent as empty values; the keys are always present.
            params["p_id_carrinho"] = idCarrinho?.toString() ?: ""
            params["p_id_empresa"] = idEmpresa?.toString() ?: ""
            // optLong gives 0 when the reply has no id_carrinho.
            return envia(context, R.string.ws_compra_rapida_compra_item, params) { json ->
                TranslateMessage(json.getInt("codigo"), json.getString("mensagem"), null, json.optLong("id_carrinho"))
            }
        }

        /**
         * Stores the favourite flag of one colour (the value sent is the new state).
         */
        fun setFavorito(context: Context, idProdutoCor: Long, favorito: Boolean): TranslateMessage {
            val params = parametros(context)
            params["p_id_produto_cor"] = idProdutoCor.toString()
            // The flag is sent as "1" or "0", the same encoding leCor reads back from "favorito".
            params["p_favorito"] = if (favorito) "1" else "0"
            return envia(context, R.string.ws_compra_rapida_favorito, params) { json ->
                TranslateMessage(json.getInt("codigo"), json.getString("mensagem"))
            }
        }

        /**
         * Removes one colour from a cart (null = the user's open cart).
         */
        fun excluiItem(context: Context, idProdutoCor: Long, idCarrinho: Long?): TranslateMessage {
            val params = parametros(context)
            params["p_id_produto_cor"] = idProdutoCor.toString()
            params["p_id_carrinho"] = idCarrinho?.toString() ?: ""
            return envia(context, R.string.ws_compra_rapida_exclui_item, params) { json ->
                TranslateMessage(json.getInt("codigo"), json.getString("mensagem"))
            }
        }

        /**
         * The wish list: params[0] ArrayList<Produto> (id = colour id, idParent = product id), params[1]
         * ArrayList<Empresa>, params[2] "1" when the user is a store owner who may buy.
         */
        fun getFavoritos(context: Context): TranslateMessage {
            val params = parametros(context)
            return envia(context, R.string.ws_compra_rapida_favoritos, params) { json ->
                val produtos = ArrayList<Produto>()
                val jsonFavoritos = json.optJSONArray("favoritos") ?: JSONArray()
                for (i in 0 until jsonFavoritos.length()) {
                    // Each favourite is read with leCor, so its id is the colour id and idParent
                    // is the product id.
                    produtos.add(leCor(jsonFavoritos.getJSONObject(i)))
                }
                // lojista is "0" when the reply omits it.
                TranslateMessage(json.getInt("codigo"), json.getString("mensagem"), null, produtos, leEmpresas(json), json.optString("lojista", "0"))
            }
        }

        /** The key, the user and the device fields every request of the quick-purchase DAOs carries. */
        internal fun parametros(context: Context): HashMap<String, String> {
            // The user id comes from the "properties_keys" preferences and is sent as "-1" when
            // none is stored.
            val prefs = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
            // A new map on each call lets callers add their own keys without affecting other
            // requests.
            val params = HashMap<String, String>()
            params["p_chave"] = context.getString(R.string.ws_chave)
            params["p_id_usuario"] = "" + prefs.getInt(Keys.USUARIO.ID_USUARIO, -1)
            params["p_udid"] = Dispositivo.getUDID(context)
            params["p_modelo"] = Dispositivo.getModelo()
            params["p_app_id"] = Dispositivo.getAppID(context)
            params["p_os"] = Dispositivo.getOS()
            params["p_versao_os"] = Dispositivo.getVersaoOS()
            params["p_versao_app"] = Dispositivo.getVersaoApp(context)
            return params
        }

        /**
         * Sends the request; a non-zero code comes back with the server's message, any exception as code 2.
         */
        internal fun envia(context: Context, endpoint: Int, params: HashMap<String, String>, le: (JSONObject) -> TranslateMessage): TranslateMessage {
            val ws = WebServiceFactory()
            if (!ws.isInternetDisponivel(context)) {
                // Offline returns code 2 before any request is made.
                return TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet))
            }
            return try {
                // A reply that is not JSON makes the constructor throw, and the catch below
                // returns code 2.
                val json = JSONObject(ws.postString(Const.getUrl + context.getString(endpoint), params))
                if (json.getInt("codigo") != 0) {
                    // On a non-zero code the reader is skipped; the developer message goes in the
                    // third field and is "" when absent.
                    TranslateMessage(json.getInt("codigo"), json.getString("mensagem"), json.optString("mensagemdesenvolvedor"))
                } else {
                    // The reader runs inside the try, so a missing required key or an unparsable
                    // value becomes code 2.
                    le(json)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                TranslateMessage(2, ex.localizedMessage)
            }
        }

        internal fun leItem(json: JSONObject): CompraRapidaItem {
            val item = CompraRapidaItem()
            // Every field here is optional: numbers default to 0 and strings to "".
            item.idCompraRapidaItem = json.optLong("id")
            item.idCampanha = json.optLong("id_campanha")
            item.idCategoria = json.optLong("id_categoria")
            item.titulo = json.optString("titulo")
            item.descricao = json.optString("descricao")
            item.qtdVendas = json.optInt("qtd_vendas")
            item.sequencia = json.optInt("sequencia")
            // The price is read as text so BigDecimal keeps its exact decimals. A JSON number is
            // first turned into its string form, a missing price becomes 0, and non-numeric text
            // throws, which makes envia return code 2.
            item.preco = BigDecimal(json.optString("preco", "0"))
            item.urlImagem = json.optString("url_imagem")
            val dataInsercao = json.optString("data_insercao")
            // The date is parsed only when present; text not matching the pattern makes parse
            // throw, which ends the call as code 2.
            if (!TextUtils.isEmpty(dataInsercao)) {
                val dt = Calendar.getInstance()
                dt.time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale("pt", "BR")).parse(dataInsercao)!!
                item.dataInsercao = dt
            }
            val cores = json.optJSONArray("cores")
            // With no "cores" the loop runs zero times, so the !! is reached only when cores is
            // not null.
            for (i in 0 until (cores?.length() ?: 0)) {
                item.produtos.add(leCor(cores!!.getJSONObject(i)))
            }
            return item
        }

        private fun leCor(json: JSONObject): Produto {
            val cor = Produto()
            // Unlike leItem, the colour id is required: getInt throws without it.
            cor.id = json.getInt("id")
            cor.idParent = json.optLong("id_produto")
            cor.titulo = json.optString("titulo")
            cor.descricao = json.optString("descricao")
            cor.valor = BigDecimal(json.optString("preco", "0"))
            // A colour is a favourite only when "favorito" is exactly 1; absent means 0.
            cor.isFavorito = json.optInt("favorito") == 1
            val imagens = ArrayList<String>()
            // A missing "imgs" array gives an empty image list.
            val jsonImagens = json.optJSONArray("imgs") ?: JSONArray()
            for (k in 0 until jsonImagens.length()) {
                imagens.add(jsonImagens.getString(k))
            }
            cor.imagens = imagens
            return cor
        }

        private fun leEmpresas(json: JSONObject): ArrayList<Empresa> {
            val empresas = ArrayList<Empresa>()
            val jsonEmpresas = json.optJSONArray("empresas") ?: JSONArray()
            for (i in 0 until jsonEmpresas.length()) {
                val jsonEmpresa = jsonEmpresas.getJSONObject(i)
                val emp = Empresa()
                // Each store needs an id; the name and CNPJ fields become "" when absent.
                emp.id = jsonEmpresa.getInt("id")
                emp.razaoSocial = jsonEmpresa.optString("razao_social")
                emp.cnpj = jsonEmpresa.optString("cnpj")
                emp.nomeFantasia = jsonEmpresa.optString("fantasia")
                empresas.add(emp)
            }
            return empresas
        }
    }
}
