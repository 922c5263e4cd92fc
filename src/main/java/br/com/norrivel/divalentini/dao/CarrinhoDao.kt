/*
 * Wraps six cart web-service calls: list the user's carts, fetch one cart, update a cart's status
 * and notes, post a cart with company ids for duplication, read a cart's "quantidade", and create
 * a cart from favourite products. Every call checks connectivity through WebServiceFactory, reads
 * the user id from the "properties_keys" preferences, fills a form map with the shared key, device
 * data and a CriptografiaUtils signature, posts it, and wraps the JSON reply in a
 * TranslateMessage. The two read calls map replies into Carrinho, Produto and Empresa models with
 * identical field rules. No state is kept between calls, so they can run in any order, and each
 * returns only after postString has returned.
 */
package br.com.norrivel.divalentini.dao

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.text.TextUtils
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.WebServiceFactory
import br.com.norrivel.divalentini.helper.Const
import br.com.norrivel.divalentini.helper.CriptografiaUtils
import br.com.norrivel.divalentini.helper.Dispositivo
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Carrinho
import br.com.norrivel.divalentini.model.Empresa
import br.com.norrivel.divalentini.model.Produto
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only companion functions, so callers use CarrinhoDao.getCarrinhos(...) and the others
 * without creating an instance.
 */
class CarrinhoDao {
    companion object {
        /**
         * Returns every cart of the stored user as an ArrayList<Carrinho> payload, next to the
         * server's codigo and mensagem. Carts keep reply order. A reply without "carrinhos" gives
         * an empty list, not null. Any exception while posting or parsing, including one bad price
         * or date in a single item, drops the whole list and returns code 2.
         */
        fun getCarrinhos(context: Context): TranslateMessage? {
            val ws = WebServiceFactory()
            // Without connectivity no request is made and code 2 comes back with the localized
            // no-internet text. The catch below uses the same code, so callers see code 2 for both
            // cases.
            return if (ws.isInternetDisponivel(context)) {
                try {
                    val prefs: SharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

                    val url: String = Const.getUrl + context.getString(R.string.ws_busca_carrinhos_compra_rapida)
                    // A missing user id falls back to -1, which is still sent as the text "-1"
                    // instead of stopping the call.
                    val idUsuario = prefs.getInt(Keys.USUARIO.ID_USUARIO, -1)

                    val params: HashMap<String, String> = HashMap<String, String>()
                    params.put("p_chave", context.getString(R.string.ws_chave))
                    params.put("p_id_usuario", "" + idUsuario)
                    // p_data is sent empty from this method.
                    params.put("p_data", "")
                    params.put("p_udid", Dispositivo.getUDID(context))
                    params.put("p_modelo", Dispositivo.getModelo())
                    params.put("p_app_id", Dispositivo.getAppID(context))
                    params.put("p_os", Dispositivo.getOS())
                    params.put("p_versao_os", Dispositivo.getVersaoOS())
                    params.put("p_versao_app", Dispositivo.getVersaoApp(context))
                    // The signature is built after the other entries because it reads p_chave and
                    // p_modelo back from the map. It also appends System.currentTimeMillis(), so
                    // the signed text varies with the moment of the call.
                    params.put("p_assinatura", CriptografiaUtils.criptografaMaoDupla("p_chave=" + params.get("p_chave") + "&p_id_carrinho=" + params.get("p_id_carrinho") + "&p_modelo" + params.get("p_modelo") + "=&dt=" + System.currentTimeMillis(), "YOUR_AES_KEY_16B", "AES"))

                    // A reply that is not a JSON object throws JSONException here and ends in the
                    // catch with code 2.
                    val json: JSONObject = JSONObject(ws.postString(url, params))
                    val carrinhos: ArrayList<Carrinho> = ArrayList<Carrinho>()

                    if (json.has("carrinhos")) {
                        val jsonCarrinhos: JSONArray = json.getJSONArray("carrinhos")

                        val locale: Locale = Locale("pt", "BR")
                        // One SimpleDateFormat is created per call, outside the loop, and reused
                        // for every cart. Keeping it local keeps this non-thread-safe formatter
                        // confined to one call.
                        val formatPadrao: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale)

                        // The range 0..length()-1 is inclusive. For an empty array it is 0..-1,
                        // which runs zero times, so an empty "carrinhos" yields an empty list.
                        for (i in 0 .. jsonCarrinhos.length() -1) {
                            val jsonCarrinho: JSONObject = jsonCarrinhos.getJSONObject(i)

                            val carrinho: Carrinho = Carrinho()
                            // produtos is set to an empty list before items are read. A cart
                            // without "itens" therefore still has a non-null list, and the !! on
                            // add below cannot fail.
                            carrinho.produtos = ArrayList<Produto>()
                            if (jsonCarrinho.has("itens")) {
                                val jsonProdutos: JSONArray = jsonCarrinho.getJSONArray("itens")
                                for (j in 0 .. jsonProdutos.length() -1) {
                                    val produto: Produto = Produto()
                                    val jsonProduto: JSONObject = jsonProdutos.getJSONObject(j)
                                    // The item's "id_c" goes to produto.id as an Int, while its
                                    // "id" goes to idParent as a Long. getInt and getLong accept
                                    // numbers or numeric strings; any other value throws and
                                    // aborts the whole call.
                                    if (jsonProduto.has("id_c")) {
                                        produto.id = jsonProduto.getInt("id_c")
                                    }
                                    if (jsonProduto.has("titulo")) {
                                        produto.titulo = jsonProduto.getString("titulo")
                                    }
                                    if (jsonProduto.has("descricao")) {
                                        produto.descricao = jsonProduto.getString("descricao")
                                    }
                                    // Reading the price as a string and passing it to BigDecimal
                                    // keeps the decimal text exact. For example, a JSON 19.9
                                    // becomes "19.9" and then BigDecimal 19.9 with scale 1, not a
                                    // binary double. Non-numeric text throws
                                    // NumberFormatException, which is caught below.
                                    if (jsonProduto.has("preco")) {
                                        produto.valor = BigDecimal(jsonProduto.getString("preco"))
                                    }
                                    if (jsonProduto.has("id")) {
                                        produto.idParent = jsonProduto.getLong("id")
                                    }
                                    // Image entries are kept as strings in array order. When
                                    // "imgs" is absent, produto.imagens is not assigned and keeps
                                    // whatever Produto starts with.
                                    if (jsonProduto.has("imgs")) {
                                        val imagens: ArrayList<String> = ArrayList<String>()
                                        val jsonImagens: JSONArray = jsonProduto.getJSONArray("imgs")
                                        for (k in 0 .. jsonImagens.length() -1) {
                                            imagens.add(jsonImagens.getString(k))
                                        }
                                        produto.imagens = imagens
                                    }
                                    carrinho.produtos!!.add(produto)
                                }
                            }

                            // When "empresa" is missing, carrinho.empresa is never assigned.
                            if (jsonCarrinho.has("empresa")) {
                                val jsonEmpresa: JSONObject = jsonCarrinho.getJSONObject("empresa")

                                val emp: Empresa = Empresa()
                                // The id is read before the logo branch because the fallback logo
                                // URL uses emp.id as p_valor.
                                if (jsonEmpresa.has("id"))
                                    emp.id = jsonEmpresa.getInt("id")

                                if (jsonEmpresa.has("razao_social"))
                                    emp.setRazaoSocial(jsonEmpresa.getString("razao_social"))

                                if (jsonEmpresa.has("cnpj"))
                                    emp.setCnpj(jsonEmpresa.getString("cnpj"))

                                if (jsonEmpresa.has("fantasia"))
                                    emp.setNomeFantasia(jsonEmpresa.getString("fantasia"))

                                // A "logo" from the reply is used as given. Otherwise a
                                // display-image URL is built that asks for the picture in table
                                // "pessoas" where "id_pessoa" equals the company id.
                                if (jsonEmpresa.has("logo"))
                                    emp.setLogo(jsonEmpresa.getString("logo"))
                                else {
                                    // Each !! here reads a key that was put into params above, and
                                    // the map's values are non-null Strings. appendQueryParameter
                                    // percent-encodes each value, so a device string containing
                                    // spaces or '&' stays one parameter.
                                    val builder = Uri.parse(Const.getUrl + context.getString(R.string.ws_display_img)).buildUpon()
                                        .appendQueryParameter("p_chave", params.get("p_chave")!!)
                                        .appendQueryParameter("p_tbl", "pessoas")
                                        .appendQueryParameter("p_campo", "id_pessoa")
                                        .appendQueryParameter("p_valor", "" + emp.id)
                                        .appendQueryParameter("p_id_usuario", "" + idUsuario)
                                        .appendQueryParameter("p_udid", params.get("p_udid")!!)
                                        .appendQueryParameter("p_modelo", params.get("p_modelo")!!)
                                        .appendQueryParameter("p_app_id", params.get("p_app_id")!!)
                                        .appendQueryParameter("p_os", params.get("p_os")!!)
                                        .appendQueryParameter("p_versao_os", params.get("p_versao_os")!!)
                                        .appendQueryParameter("p_versao_app", params.get("p_versao_app")!!)
                                    emp.setLogo(builder.build().toString())
                                }
                                carrinho.empresa = emp
                            }
                            if (jsonCarrinho.has("status")) {
                                carrinho.status = jsonCarrinho.getString("status")
                            }
                            if (jsonCarrinho.has("id_c")) {
                                carrinho.idCarrinho = jsonCarrinho.getLong("id_c")
                            }
                            if (jsonCarrinho.has("observacao_cliente")) {
                                carrinho.observacaoCliente = jsonCarrinho.getString("observacao_cliente")
                            }
                            if (jsonCarrinho.has("observacao_representante")) {
                                carrinho.observacaoRepresentante = jsonCarrinho.getString("observacao_representante")
                            }
                            // An empty date string leaves dataInsercao unset. Otherwise the text
                            // must match yyyy-MM-dd HH:mm:ss and is read in the device's default
                            // time zone. A parse failure throws ParseException and discards the
                            // whole response.
                            if (jsonCarrinho.has("data_insercao")) {
                                val dataInsercao: String = jsonCarrinho.getString("data_insercao")
                                if (!TextUtils.isEmpty(dataInsercao)) {
                                    val dt: Calendar = Calendar.getInstance(locale)
                                    dt.setTime(formatPadrao.parse(dataInsercao))
                                    carrinho.dataInsercao = dt
                                }
                            }
                            carrinhos.add(carrinho)
                        }
                    }

                    // codigo and mensagem are read only after parsing. A reply missing either one
                    // therefore throws and returns code 2 even when the carts parsed. The third
                    // argument is passed as null.
                    TranslateMessage(
                        json.getInt("codigo"),
                        json.getString("mensagem"), null, carrinhos)

                } catch (ex: Exception) {
                    // The stack trace goes to standard error, and the exception's localized
                    // message becomes the returned mensagem under code 2.
                    ex.printStackTrace()
                    TranslateMessage(2, ex.localizedMessage)
                }
            } else
                TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet))
        }

        /**
         * Fetches one cart by id and returns it as the payload. Parsing follows getCarrinhos field
         * for field, except that the cart sits in a single "carrinho" object instead of an array.
         */
        fun getCarrinho(context: Context, idCarrinho: Long?): TranslateMessage? {
            val ws = WebServiceFactory()
            return if (ws.isInternetDisponivel(context)) {
                try {

                    val prefs: SharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

                    val url: String = Const.getUrl + context.getString(R.string.ws_busca_carrinho_compra_rapida)
                    val idUsuario = prefs.getInt(Keys.USUARIO.ID_USUARIO, -1)

                    val params: HashMap<String, String> = HashMap<String, String>()
                    params.put("p_chave", context.getString(R.string.ws_chave))
                    params.put("p_id_usuario", "" + idUsuario)
                    // A null id is sent as an empty p_id_carrinho; for example, 42L is sent as
                    // "42".
                    params.put("p_id_carrinho", "" + (idCarrinho?.toString() ?: ""))
                    params.put("p_udid", Dispositivo.getUDID(context))
                    params.put("p_modelo", Dispositivo.getModelo())
                    params.put("p_app_id", Dispositivo.getAppID(context))
                    params.put("p_os", Dispositivo.getOS())
                    params.put("p_versao_os", Dispositivo.getVersaoOS())
                    params.put("p_versao_app", Dispositivo.getVersaoApp(context))
                    // p_id_carrinho is already in the map here, so the signed text includes the
                    // requested id along with p_chave, p_modelo and the time.
                    params.put("p_assinatura", CriptografiaUtils.criptografaMaoDupla("p_chave=" + params.get("p_chave") + "&p_id_carrinho=" + params.get("p_id_carrinho") + "&p_modelo" + params.get("p_modelo") + "=&dt=" + System.currentTimeMillis(), "YOUR_AES_KEY_16B", "AES"))

                    val json: JSONObject = JSONObject(ws.postString(url, params))
                    // carrinho stays null when the response has no "carrinho", so callers get a null
                    // payload with the server's codigo and mensagem.
                    var carrinho: Carrinho? = null

                    if (json.has("carrinho")) {

                        val locale: Locale = Locale("pt", "BR")
                        val formatPadrao: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale)

                        val jsonCarrinho: JSONObject = json.getJSONObject("carrinho")
                        // A Carrinho is created only inside this branch. A present but empty
                        // "carrinho" object still yields a non-null cart with an empty produtos
                        // list.
                        carrinho = Carrinho()
                        carrinho.produtos = ArrayList<Produto>()
                        if (jsonCarrinho.has("itens")) {
                            val jsonProdutos: JSONArray = jsonCarrinho.getJSONArray("itens")
                            for (j in 0 .. jsonProdutos.length() -1) {
                                val produto = Produto()
                                val jsonProduto: JSONObject = jsonProdutos.getJSONObject(j)
                                if (jsonProduto.has("id_c")) {
                                    produto.id = jsonProduto.getInt("id_c")
                                }
                                if (jsonProduto.has("titulo")) {
                                    produto.titulo = jsonProduto.getString("titulo")
                                }
                                if (jsonProduto.has("descricao")) {
                                    produto.descricao = jsonProduto.getString("descricao")
                                }
                                if (jsonProduto.has("preco")) {
                                    produto.valor = BigDecimal(jsonProduto.getString("preco"))
                                }
                                if (jsonProduto.has("id")) {
                                    produto.idParent = jsonProduto.getLong("id")
                                }
                                if (jsonProduto.has("imgs")) {
                                    val imagens = ArrayList<String>()
                                    val jsonImagens: JSONArray = jsonProduto.getJSONArray("imgs")
                                    for (k in 0 .. jsonImagens.length() -1) {
                                        imagens.add(jsonImagens.getString(k))
                                    }
                                    produto.imagens = imagens
                                }
                                carrinho.produtos!!.add(produto)
                            }
                        }

                        if (jsonCarrinho.has("empresa")) {
                            val jsonEmpresa: JSONObject = jsonCarrinho.getJSONObject("empresa")
                            val emp: Empresa = Empresa()
                            if (jsonEmpresa.has("id"))
                                // emp.id must be set before the logo fallback below, which sends
                                // it as p_valor.
                                emp.id = jsonEmpresa.getInt("id")

                            if (jsonEmpresa.has("razao_social"))
                                emp.setRazaoSocial(jsonEmpresa.getString("razao_social"))

                            if (jsonEmpresa.has("cnpj"))
                                emp.setCnpj(jsonEmpresa.getString("cnpj"))

                            if (jsonEmpresa.has("fantasia"))
                                emp.setNomeFantasia(jsonEmpresa.getString("fantasia"))

                            if (jsonEmpresa.has("logo"))
                                emp.setLogo(jsonEmpresa.getString("logo"))
                            else {
                                // Uses the same display-image fallback as getCarrinhos, built from
                                // the params already in the map.
                                val builder = Uri.parse(Const.getUrl + context.getString(R.string.ws_display_img)).buildUpon()
                                    .appendQueryParameter("p_chave", params.get("p_chave")!!)
                                    .appendQueryParameter("p_tbl", "pessoas")
                                    .appendQueryParameter("p_campo", "id_pessoa")
                                    .appendQueryParameter("p_valor", "" + emp.id)
                                    .appendQueryParameter("p_id_usuario", "" + idUsuario)
                                    .appendQueryParameter("p_udid", params.get("p_udid")!!)
                                    .appendQueryParameter("p_modelo", params.get("p_modelo")!!)
                                    .appendQueryParameter("p_app_id", params.get("p_app_id")!!)
                                    .appendQueryParameter("p_os", params.get("p_os")!!)
                                    .appendQueryParameter("p_versao_os", params.get("p_versao_os")!!)
                                    .appendQueryParameter("p_versao_app", params.get("p_versao_app")!!)
                                emp.setLogo(builder.build().toString())
                            }
                            carrinho.empresa = emp
                        }
                        if (jsonCarrinho.has("status")) {
                            carrinho.status = jsonCarrinho.getString("status")
                        }
                        if (jsonCarrinho.has("id_c")) {
                            carrinho.idCarrinho = jsonCarrinho.getLong("id_c")
                        }
                        if (jsonCarrinho.has("observacao_cliente")) {
                            carrinho.observacaoCliente = jsonCarrinho.getString("observacao_cliente")
                        }
                        if (jsonCarrinho.has("observacao_representante")) {
                            carrinho.observacaoRepresentante = jsonCarrinho.getString("observacao_representante")
                        }
                        if (jsonCarrinho.has("data_insercao")) {
                            val dataInsercao: String = jsonCarrinho.getString("data_insercao")
                            // Uses the same date rule as getCarrinhos: a malformed date discards
                            // the fetched cart and returns code 2.
                            if (!TextUtils.isEmpty(dataInsercao)) {
                                val dt: Calendar = Calendar.getInstance(locale)
                                dt.setTime(formatPadrao.parse(dataInsercao))
                                carrinho.dataInsercao = dt
                            }
                        }
                    }

                    // The payload is the parsed Carrinho, or null when the reply had no
                    // "carrinho".
                    TranslateMessage(
                        json.getInt("codigo"),
                        json.getString("mensagem"), null, carrinho)

                } catch (ex: Exception) {
                    ex.printStackTrace()
                    TranslateMessage(2, ex.localizedMessage)
                }
            } else
                TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet))
        }

        /**
         * Sends the cart's id, status and both observation texts as one JSON string in p_json.
         * Items and company are not sent. Only codigo and mensagem come back, with no payload.
         */
        fun alteraCarrinho(context: Context, carrinho: Carrinho): TranslateMessage? {
            val ws = WebServiceFactory()
            return if (ws.isInternetDisponivel(context)) {
                try {

                    val prefs: SharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

                    val url: String = Const.getUrl + context.getString(R.string.ws_altera_carrinho)
                    val idUsuario = prefs.getInt(Keys.USUARIO.ID_USUARIO, -1)

                    // If any of these fields is null at runtime, org.json's put with a null value
                    // removes that key. The server then receives the object without the key rather
                    // than a JSON null.
                    val jsonEnvio: JSONObject = JSONObject()
                    jsonEnvio.put("id_carrinho", carrinho.idCarrinho)
                    jsonEnvio.put("status", carrinho.status)
                    jsonEnvio.put("observacao_cliente", carrinho.observacaoCliente)
                    jsonEnvio.put("observacao_representante", carrinho.observacaoRepresentante)

                    val params: HashMap<String, String> = HashMap<String, String>()
                    params.put("p_chave", context.getString(R.string.ws_chave))
                    params.put("p_id_usuario", "" + idUsuario)
                    params.put("p_json", "" + jsonEnvio.toString())
                    params.put("p_udid", Dispositivo.getUDID(context))
                    params.put("p_modelo", Dispositivo.getModelo())
                    params.put("p_app_id", Dispositivo.getAppID(context))
                    params.put("p_os", Dispositivo.getOS())
                    params.put("p_versao_os", Dispositivo.getVersaoOS())
                    params.put("p_versao_app", Dispositivo.getVersaoApp(context))
                    // The signed text includes p_json, so the request body must be complete before
                    // this line. Any later change to jsonEnvio would not reach params or the
                    // signature.
                    params.put("p_assinatura", CriptografiaUtils.criptografaMaoDupla("p_chave=" + params.get("p_chave") + "&p_json=" + params.get("p_json") + "&p_modelo" + params.get("p_modelo") + "=&dt=" + System.currentTimeMillis(), "YOUR_AES_KEY_16B", "AES"))

                    val json: JSONObject = JSONObject(ws.postString(url, params))

                    TranslateMessage(
                        json.getInt("codigo"),
                        json.getString("mensagem"))

                } catch (ex: Exception) {
                    ex.printStackTrace()
                    TranslateMessage(2, ex.localizedMessage)
                }
            } else
                TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet))
        }

        /**
         * Posts one cart id with a list of company ids to the duplicate-cart service. It returns
         * only codigo and mensagem.
         */
        fun duplicaCarrinhos(
            context: Context,
            idCarrinho: Long,
            empresas: ArrayList<Int>
        ): TranslateMessage? {
            val ws = WebServiceFactory()
            return if (ws.isInternetDisponivel(context)) {
                try {

                    val prefs: SharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

                    val url: String = Const.getUrl + context.getString(R.string.ws_duplica_carrinho)
                    val idUsuario = prefs.getInt(Keys.USUARIO.ID_USUARIO, -1)

                    val jsonEnvio: JSONObject = JSONObject()
                    // Ids are copied in list order and duplicates are kept. An empty list sends
                    // "empresas": [].
                    val jsonEmpresas: JSONArray = JSONArray()
                    for (id in empresas) {
                        jsonEmpresas.put(id)
                    }
                    jsonEnvio.put("id_carrinho", idCarrinho)
                    jsonEnvio.put("empresas", jsonEmpresas)

                    val params: HashMap<String, String> = HashMap<String, String>()
                    params.put("p_chave", context.getString(R.string.ws_chave))
                    params.put("p_id_usuario", "" + idUsuario)
                    params.put("p_json", "" + jsonEnvio.toString())
                    params.put("p_udid", Dispositivo.getUDID(context))
                    params.put("p_modelo", Dispositivo.getModelo())
                    params.put("p_app_id", Dispositivo.getAppID(context))
                    params.put("p_os", Dispositivo.getOS())
                    params.put("p_versao_os", Dispositivo.getVersaoOS())
                    params.put("p_versao_app", Dispositivo.getVersaoApp(context))
                    params.put("p_assinatura", CriptografiaUtils.criptografaMaoDupla("p_chave=" + params.get("p_chave") + "&p_json=" + params.get("p_json") + "&p_modelo" + params.get("p_modelo") + "=&dt=" + System.currentTimeMillis(), "YOUR_AES_KEY_16B", "AES"))

                    val json: JSONObject = JSONObject(ws.postString(url, params))

                    TranslateMessage(
                        json.getInt("codigo"),
                        json.getString("mensagem"))

                } catch (ex: Exception) {
                    ex.printStackTrace()
                    TranslateMessage(2, ex.localizedMessage)
                }
            } else
                TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet))
        }

        /**
         * Posts a cart id to the total service under Const.getRawUrl, unlike the first four calls,
         * which use Const.getUrl. Its declared return type is non-null.
         */
        fun getTotalCarrinho(context: Context, idCarrinho: Long?): TranslateMessage {
            val ws = WebServiceFactory()
            return if (ws.isInternetDisponivel(context)) {
                try {
                    val prefs: SharedPreferences =
                        context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

                    val url: String = Const.getRawUrl + context.getString(R.string.ws_compra_rapida_total_carrinho)
                    val idUsuario = prefs.getInt(Keys.USUARIO.ID_USUARIO, -1)

                    val params: HashMap<String, String> = HashMap<String, String>()
                    params.put("p_chave", context.getString(R.string.ws_chave))
                    params.put("p_id_usuario", "" + idUsuario)
                    params.put("p_id_carrinho", "" + (idCarrinho?.toString() ?: ""))
                    params.put("p_udid", Dispositivo.getUDID(context))
                    params.put("p_modelo", Dispositivo.getModelo())
                    params.put("p_app_id", Dispositivo.getAppID(context))
                    params.put("p_os", Dispositivo.getOS())
                    params.put("p_versao_os", Dispositivo.getVersaoOS())
                    params.put("p_versao_app", Dispositivo.getVersaoApp(context))
                    params.put(
                        "p_assinatura",
                        CriptografiaUtils.criptografaMaoDupla(
                            "p_chave=" + params.get("p_chave") + "&p_id_carrinho=" + params.get("p_id_carrinho") + "&p_modelo" + params.get(
                                "p_modelo"
                            ) + "=&dt=" + System.currentTimeMillis(),
                            "YOUR_AES_KEY_16B",
                            "AES"
                        )
                    )

                    val json: JSONObject = JSONObject(ws.postString(url, params))
                    // quantidade stays null when the reply lacks it, so callers must treat null as
                    // no value rather than zero.
                    var quantidade: Int? = null
                    if (json.has("quantidade")) {
                        quantidade = json.getInt("quantidade")
                    }

                    // The integer quantidade, or null, is the payload. The request and signature
                    // are built exactly as in getCarrinho.
                    TranslateMessage(
                        json.getInt("codigo"),
                        json.getString("mensagem"), null, quantidade
                    )

                } catch (ex: Exception) {
                    ex.printStackTrace()
                    TranslateMessage(2, ex.localizedMessage)
                }
            } else
                TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet))
        }

        /**
         * Posts product ids, a customer note and a person id to the favourites-purchase service
         * under Const.getRawUrl. Every input is optional.
         */
        fun enviaCarrinhoFavoritos(
            context: Context,
            obsCliente: String?,
            idPessoa: Int?,
            idsProdutos: String?
        ): TranslateMessage? {
            val ws = WebServiceFactory()
            return if (ws.isInternetDisponivel(context)) {
                try {
                    val prefs: SharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

                    val url: String = Const.getRawUrl + context.getString(R.string.ws_compra_rapida_comprar_favoritos)

                    val idUsuario = prefs.getInt(Keys.USUARIO.ID_USUARIO, -1)

                    val jsonEnvio: JSONObject = JSONObject()
                    // Each null input becomes an empty string, so all three keys are always
                    // present in p_json. idsProdutos is sent as one string, without splitting.
                    jsonEnvio.put("id_produto_crcs", idsProdutos ?: "")
                    jsonEnvio.put("observacao_cliente", obsCliente ?: "")
                    // idPessoa is sent as its decimal text; for example, 7 becomes "7" and null
                    // becomes "".
                    jsonEnvio.put("id_pessoa", idPessoa?.toString() ?: "")


                    val params: HashMap<String, String> = HashMap<String, String>()
                    params.put("p_chave", context.getString(R.string.ws_chave))
                    params.put("p_id_usuario", "" + idUsuario)
                    params.put("p_json", "" + jsonEnvio.toString())
                    params.put("p_udid", Dispositivo.getUDID(context))
                    params.put("p_modelo", Dispositivo.getModelo())
                    params.put("p_app_id", Dispositivo.getAppID(context))
                    params.put("p_os", Dispositivo.getOS())
                    params.put("p_versao_os", Dispositivo.getVersaoOS())
                    params.put("p_versao_app", Dispositivo.getVersaoApp(context))
                    params.put("p_assinatura", CriptografiaUtils.criptografaMaoDupla("p_chave=" + params.get("p_chave") + "&p_json=" + params.get("p_json") + "&p_modelo" + params.get("p_modelo") + "=&dt=" + System.currentTimeMillis(), "YOUR_AES_KEY_16B", "AES"))



                    val json: JSONObject = JSONObject(ws.postString(url, params))
                    // The third argument here is "" instead of null. The payload is the reply's
                    // "id_carrinho" read as an Int when present, and null otherwise.
                    TranslateMessage(
                        json.getInt("codigo"),
                        json.getString("mensagem"), "", if (json.has("id_carrinho")) json.getInt("id_carrinho") else null)

                } catch (ex: Exception) {
                    ex.printStackTrace()
                    TranslateMessage(2, ex.localizedMessage)
                }
            } else
                TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet))
        }
    }
}
