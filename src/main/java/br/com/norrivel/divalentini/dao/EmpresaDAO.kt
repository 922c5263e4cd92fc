/*
 * Talks to the store and client web service: each method checks connectivity, builds a form-field
 * map, posts it with WebServiceFactory.postString and maps the JSON reply into Empresa or RedeLoja
 * objects. Every request carries the ws_chave key, a user id and six device values from
 * Dispositivo. In every method except getLojas, the user id is read from the properties_keys
 * preferences. A reply whose codigo is 0 counts as success. Local failures, such as being offline
 * or having an unparseable reply, are reported with code 2. Results come back either as a
 * TranslateMessage or through a callback that runs before the method returns, on the calling
 * thread. No state is kept between calls, and each call builds its own WebServiceFactory.
 */
package br.com.norrivel.divalentini.dao

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.WebServiceFactory
import br.com.norrivel.divalentini.helper.Const
import br.com.norrivel.divalentini.helper.Dispositivo
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Empresa
import br.com.norrivel.divalentini.model.RedeLoja
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no fields or instance members; every operation sits in the companion object and is called
 * on the class itself.
 */
class EmpresaDAO {

    companion object {
        /**
         * Requests the stores for the idUsuario argument, not the id stored in preferences. On
         * success it returns code 0 with the resultado_busca text and the Empresa list as the
         * fourth argument. Otherwise it returns the server's codigo and mensagem, or code 2 when
         * offline or when the reply cannot be parsed.
         */
        fun getLojas(context: Context, idUsuario: Int): TranslateMessage {
            var translateMessage: TranslateMessage
            val ws = WebServiceFactory()
            // The connectivity check runs first, so no parameters are built and no request is made
            // while offline; the result then carries code 2 and the nao_ha_conexao_com_internet
            // text.
            if (!ws.isInternetDisponivel(context)) {
                translateMessage = TranslateMessage(2,
                        context.getString(R.string.nao_ha_conexao_com_internet))
            } else {
                // The URL is Const.getUrl joined to the ws_lojas_usuario resource text by plain
                // concatenation, with no separator added between them.
                val strURL = Const.getUrl + context.getString(R.string.ws_lojas_usuario)
                val params = HashMap<String, String>()
                // This request sends eight fields: the key from ws_chave, the user id, and six
                // device values taken from Dispositivo.
                params["p_chave"] = context.getString(R.string.ws_chave)
                params["p_id_usuario"] = idUsuario.toString()
                params["p_udid"] = Dispositivo.getUDID(context)
                params["p_modelo"] = Dispositivo.getModelo()
                params["p_app_id"] = Dispositivo.getAppID(context)
                params["p_os"] = Dispositivo.getOS()
                params["p_versao_os"] = Dispositivo.getVersaoOS()
                params["p_versao_app"] = Dispositivo.getVersaoApp(context)

                // postString is called outside the try block, so the JSONException handler below
                // covers only parsing of the reply.
                val response = ws.postString(strURL, params)

                try {
                    val json = JSONObject(response)
                    // getInt throws JSONException when codigo is absent or not numeric; that
                    // exception lands in the catch below and becomes code 2.
                    val codigo = json.getInt("codigo")

                    // Only codigo 0 takes the success path; any other value is forwarded unchanged
                    // together with the server's mensagem.
                    if (codigo == 0) {
                        val lojasJson = json.getJSONArray("lojas")
                        var lojas = ArrayList<Empresa>()

                        // Each element must have id_loja, razao_social, cnpj and nome_fantasia. A
                        // missing key makes getInt or getString throw, so one malformed entry
                        // discards the whole list and the result is code 2. An empty lojas array
                        // gives a success with an empty list.
                        for (i in 0 until lojasJson.length()) {
                            val l = lojasJson.getJSONObject(i)
                            val empresa = Empresa()
                            empresa.id = l.getInt("id_loja")
                            empresa.razaoSocial = l.getString("razao_social")
                            empresa.cnpj = l.getString("cnpj")
                            empresa.nomeFantasia = l.getString("nome_fantasia")
                            lojas.add(empresa)
                        }

                        // The list travels as the fourth constructor argument, and the third is
                        // passed as null.
                        translateMessage = TranslateMessage(
                                0,
                                context.getString(R.string.resultado_busca),
                                null, lojas)
                    } else {
                        translateMessage = TranslateMessage(
                                json.getInt("codigo"),
                                json.getString("mensagem"))

                        // mensagemdesenvolvedor is optional, so it is copied only when the key is
                        // present; of the methods here, only getLojas reads it.
                        if(json.has("mensagemdesenvolvedor")) {
                            translateMessage.mensagemDesenvolvedor = json.getString("mensagemdesenvolvedor")
                        }
                    }
                } catch (ex: JSONException) {
                    // Here the parse failure uses the erro_processar_dados_servidor text as the
                    // message and passes the exception text as the third argument. The other
                    // TranslateMessage methods instead put the exception text in the message
                    // position.
                    translateMessage = TranslateMessage(2,
                            context.getString(R.string.erro_processar_dados_servidor)
                            , ex.message)
                }

            }

            // Each branch above assigns translateMessage exactly once, which lets the var be
            // declared without an initial value.
            return translateMessage
        }

        /**
         * Sends an image to ws_upload_logo_pessoa for the person whose id is idLoja. It returns
         * the server's codigo and mensagem as received, without checking whether codigo is 0, so
         * interpreting the code is left to the caller.
         */
        fun uploadLogo(context: Context, idLoja: Int, imagem: String): TranslateMessage {
            var translateMessage: TranslateMessage
            val ws = WebServiceFactory()
            if (!ws.isInternetDisponivel(context)) {
                translateMessage = TranslateMessage(2,
                        context.getString(R.string.nao_ha_conexao_com_internet))
            } else {
                // Everything, from reading preferences through posting and parsing, sits in a try
                // that catches any Exception. Any failure, not only a JSON error, therefore
                // becomes code 2 with the exception's localized message.
                try {
                    val sharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val strURL = Const.getRawUrl + context.getString(R.string.ws_upload_logo_pessoa)
                    val params = HashMap<String, String>()
                    params["p_chave"] = context.getString(R.string.ws_chave)
                    // The user id comes from the properties_keys preferences; when none has been
                    // stored, getInt's default makes this field "-1".
                    params["p_id_usuario"] = sharedPreferences.getInt(Keys.USUARIO.ID_USUARIO, -1).toString()
                    // The store id is sent as p_id_pessoa, the same field name the person-based
                    // endpoints use.
                    params["p_id_pessoa"] = idLoja.toString()
                    params["p_udid"] = Dispositivo.getUDID(context)
                    params["p_modelo"] = Dispositivo.getModelo()
                    params["p_app_id"] = Dispositivo.getAppID(context)
                    params["p_os"] = Dispositivo.getOS()
                    params["p_versao_os"] = Dispositivo.getVersaoOS()
                    params["p_versao_app"] = Dispositivo.getVersaoApp(context)

                    // The image string goes into a separate files map under p_arquivo and is
                    // passed to the three-argument postString overload, apart from the plain form
                    // fields.
                    val files = HashMap<String,String>()
                    files["p_arquivo"] = imagem

                    val response = ws.postString(strURL, params, files)

                    // Only codigo and mensagem are read; a reply missing either one throws and is
                    // reported as code 2 by the catch below.
                    val json = JSONObject(response)
                    translateMessage = TranslateMessage(
                            json.getInt("codigo"),
                            json.getString("mensagem"))
                } catch (e: Exception) {
                    translateMessage = TranslateMessage(2,
                            e.localizedMessage)
                }

            }

            return translateMessage
        }

        /**
         * Asks ws_remove_logo_pessoa to drop the logo of person idLoja. It sends the same fields
         * as uploadLogo but no files map, and it posts to Const.getUrl rather than
         * Const.getRawUrl.
         */
        fun removeLogo(context: Context, idLoja: Int): TranslateMessage {
            var translateMessage: TranslateMessage
            val ws = WebServiceFactory()
            if (!ws.isInternetDisponivel(context)) {
                translateMessage = TranslateMessage(2,
                        context.getString(R.string.nao_ha_conexao_com_internet))
            } else {
                try {
                    val sharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val strURL = Const.getUrl + context.getString(R.string.ws_remove_logo_pessoa)
                    val params = HashMap<String, String>()
                    params["p_chave"] = context.getString(R.string.ws_chave)
                    params["p_id_usuario"] = sharedPreferences.getInt(Keys.USUARIO.ID_USUARIO, -1).toString()
                    params["p_id_pessoa"] = idLoja.toString()
                    params["p_udid"] = Dispositivo.getUDID(context)
                    params["p_modelo"] = Dispositivo.getModelo()
                    params["p_app_id"] = Dispositivo.getAppID(context)
                    params["p_os"] = Dispositivo.getOS()
                    params["p_versao_os"] = Dispositivo.getVersaoOS()
                    params["p_versao_app"] = Dispositivo.getVersaoApp(context)

                    val response = ws.postString(strURL, params)

                    // Reply handling matches uploadLogo: the server's codigo and mensagem are
                    // returned whatever codigo is, and any exception becomes code 2.
                    val json = JSONObject(response)
                    translateMessage = TranslateMessage(
                            json.getInt("codigo"),
                            json.getString("mensagem"))
                } catch (e: Exception) {
                    translateMessage = TranslateMessage(2,
                            e.localizedMessage)
                }

            }

            return translateMessage
        }

        /**
         * Uploads a group logo with the same request as uploadLogo minus p_id_pessoa. The only
         * identifying fields sent are therefore the stored user id and the device values.
         */
        fun uploadLogoGrupo(context: Context, imagem: String): TranslateMessage {
            var translateMessage: TranslateMessage
            val ws = WebServiceFactory()
            if (!ws.isInternetDisponivel(context)) {
                translateMessage = TranslateMessage(2,
                        context.getString(R.string.nao_ha_conexao_com_internet))
            } else {
                try {
                    val sharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val strURL = Const.getRawUrl + context.getString(R.string.ws_upload_logo_grupo)
                    val params = HashMap<String, String>()
                    params["p_chave"] = context.getString(R.string.ws_chave)
                    params["p_id_usuario"] = sharedPreferences.getInt(Keys.USUARIO.ID_USUARIO, -1).toString()
                    params["p_udid"] = Dispositivo.getUDID(context)
                    params["p_modelo"] = Dispositivo.getModelo()
                    params["p_app_id"] = Dispositivo.getAppID(context)
                    params["p_os"] = Dispositivo.getOS()
                    params["p_versao_os"] = Dispositivo.getVersaoOS()
                    params["p_versao_app"] = Dispositivo.getVersaoApp(context)

                    val files = HashMap<String,String>()
                    files["p_arquivo"] = imagem

                    // The file travels under the same p_arquivo key as in uploadLogo; only the
                    // ws_upload_logo_grupo endpoint differs.
                    val response = ws.postString(strURL, params, files)

                    val json = JSONObject(response)
                    translateMessage = TranslateMessage(
                            json.getInt("codigo"),
                            json.getString("mensagem"))
                } catch (e: Exception) {
                    translateMessage = TranslateMessage(2,
                            e.localizedMessage)
                }

            }

            return translateMessage
        }

        /**
         * Lists stores from ws_lojas_representante for the user id stored in preferences. It fills
         * more Empresa fields than getLojas: preposto, logo, points, last visit, coordinates and
         * city. On success the result is code 0 with the list as the fourth argument.
         */
        fun getLojasRepresentante(context: Context): TranslateMessage {
            var translateMessage: TranslateMessage
            val ws = WebServiceFactory()
            if (!ws.isInternetDisponivel(context)) {
                translateMessage = TranslateMessage(2,
                        context.getString(R.string.nao_ha_conexao_com_internet))
            } else {
                val sharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                // The id is read once and reused in both the request and every fallback logo URL
                // below, so both always name the same user.
                val idUsuario = sharedPreferences.getInt(Keys.USUARIO.ID_USUARIO, -1)
                val strURL = Const.getUrl + context.getString(R.string.ws_lojas_representante)
                val params = HashMap<String, String>()
                params["p_chave"] = context.getString(R.string.ws_chave)
                params["p_id_usuario"] = idUsuario.toString()
                params["p_udid"] = Dispositivo.getUDID(context)
                params["p_modelo"] = Dispositivo.getModelo()
                params["p_app_id"] = Dispositivo.getAppID(context)
                params["p_os"] = Dispositivo.getOS()
                params["p_versao_os"] = Dispositivo.getVersaoOS()
                params["p_versao_app"] = Dispositivo.getVersaoApp(context)

                // As in getLojas, the request is made outside the try; only parsing failures are
                // turned into code 2.
                val response = ws.postString(strURL, params)

                try {
                    val json = JSONObject(response)
                    // The locale and the day/month/four-digit-year pattern are created once per
                    // reply and shared by every entry's ultima_visita parsing in the loop.
                    val locale = Locale("pt", "BR")
                    val dateFormat = java.text.SimpleDateFormat("dd/MM/yyyy", locale)

                    val codigo = json.getInt("codigo")

                    if (codigo == 0) {
                        val lojasJson = json.getJSONArray("lojas")
                        val lojas = ArrayList<Empresa>()

                        for (i in 0 until lojasJson.length()) {
                            val l = lojasJson.getJSONObject(i)
                            val empresa = Empresa()
                            // Entries here are keyed by id_pessoa rather than id_loja. The fields
                            // read with plain getInt or getString are required, and any missing
                            // one aborts the whole list with code 2.
                            empresa.id = l.getInt("id_pessoa")
                            // preposto is true when StringUtils.isEmpty reports id_pessoa_origem
                            // as empty. The key itself must still exist, because getString throws
                            // when it is absent.
                            empresa.preposto = StringUtils.isEmpty(l.getString("id_pessoa_origem"))
                            empresa.razaoSocial = l.getString("razao_social")
                            empresa.cnpj = l.getString("cnpj")
                            empresa.nomeFantasia = l.getString("nome_fantasia")

                            // When the entry has no logo, a display-image URL is built from
                            // ws_display_img with the request's key and device fields. It points
                            // at table pessoas, column id_pessoa, with the entry's id as the
                            // value. Uri.Builder encodes each value, so for id 42 the query
                            // includes p_tbl=pessoas, p_campo=id_pessoa and p_valor=42.
                            if (l.has("logo")) {
                                empresa.logo = l.getString("logo")
                            } else {
                                empresa.logo = Uri.parse(Const.getUrl + context.getString(R.string.ws_display_img)).buildUpon()
                                        .appendQueryParameter("p_chave", params["p_chave"])
                                        .appendQueryParameter("p_tbl", "pessoas")
                                        .appendQueryParameter("p_campo", "id_pessoa")
                                        .appendQueryParameter("p_valor", empresa.id.toString())
                                        .appendQueryParameter("p_id_usuario", idUsuario.toString())
                                        .appendQueryParameter("p_udid", params["p_udid"])
                                        .appendQueryParameter("p_modelo", params["p_modelo"])
                                        .appendQueryParameter("p_app_id", params["p_app_id"])
                                        .appendQueryParameter("p_os", params["p_os"])
                                        .appendQueryParameter("p_versao_os", params["p_versao_os"])
                                        .appendQueryParameter("p_versao_app", params["p_versao_app"])
                                        .build().toString()
                            }

                            // Optional numbers are read only when the key exists, so absent keys
                            // leave whatever Empresa() set. A present but non-numeric value still
                            // throws and fails the whole reply.
                            if (l.has("qtd_pontos")) {
                                empresa.qtdPontos = l.getInt("qtd_pontos")
                            }

                            // An empty ultima_visita is skipped. A text that does not fit the
                            // pattern is logged and ignored for this entry only, because the inner
                            // catch lets the loop continue.
                            if (l.has("ultima_visita") &&  !TextUtils.isEmpty(l.getString("ultima_visita"))) {
                                try {
                                    val data = Calendar.getInstance(locale)
                                    // The parsed Date is placed into a Calendar created for the
                                    // pt-BR locale. Because the pattern has no time part, the
                                    // value marks the start of that day in the default time zone.
                                    data.time = dateFormat.parse(l.getString("ultima_visita"))
                                    empresa.ultimaVisita = data
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                            if (l.has("latitude") && !TextUtils.isEmpty(l.getString("latitude"))) {
                                empresa.latitude = BigDecimal(l.getString("latitude")).toDouble()
                            }

                            if (l.has("longitude") && !TextUtils.isEmpty(l.getString("longitude"))) {
                                empresa.longitude = BigDecimal(l.getString("longitude")).toDouble()
                            }

                            if(l.has("descricao_cidade")) {
                                empresa.descricaoCidade = l.getString("descricao_cidade")
                            }

                            lojas.add(empresa)
                        }

                        // The list is the fourth argument with null as the third, the same shape
                        // getLojas uses on success.
                        translateMessage = TranslateMessage(
                                0,
                                context.getString(R.string.resultado_busca),
                                null, lojas)
                    } else {
                        // On a non-zero code, only codigo and mensagem are copied;
                        // mensagemdesenvolvedor is not read here.
                        translateMessage = TranslateMessage(
                                json.getInt("codigo"),
                                json.getString("mensagem"))
                    }
                } catch (ex: JSONException) {
                    // The stack trace is logged, and the raw exception message becomes the result
                    // message under code 2.
                    ex.printStackTrace()
                    translateMessage = TranslateMessage(2,
                            ex.message)
                }

            }

            return translateMessage
        }

        /**
         * Loads one page of clients from ws_clientes, filtered by search text, group and the two
         * periodo bounds. The result is handed to callback instead of being returned. The callback
         * gets code 0 with the list, or the server's codigo and mensagem with null, or 2 with null
         * on local failures.
         */
        fun getClientes(context: Context, src: String?, idGrupo: Int?, pagina: Int, periodoMax: Int, periodoMin: Int,
                        callback: (error: Int, message: String, companies: List<Empresa>?) -> Unit) {
            val ws = WebServiceFactory()
            if (!ws.isInternetDisponivel(context)) {
                callback(2,
                        context.getString(R.string.nao_ha_conexao_com_internet),
                        null)
            } else {
                val sharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                val idUsuario = sharedPreferences.getInt(Keys.USUARIO.ID_USUARIO, -1)
                // Building the URL with StringBuilder gives the same text as the plain
                // concatenation used elsewhere: Const.getRawUrl followed directly by the
                // ws_clientes resource.
                val strURL = StringBuilder().append(Const.getRawUrl).append(context.getString(R.string.ws_clientes)).toString()
                val params = HashMap<String, String>()
                params["p_chave"] = context.getString(R.string.ws_chave)
                params["p_id_usuario"] = idUsuario.toString()
                // Null filters are sent as empty strings rather than left out. A null src gives
                // p_search="", a null idGrupo gives p_codgrupo="", and idGrupo 7 gives "7".
                params["p_search"] = src ?: ""
                params["p_codgrupo"] = idGrupo?.toString() ?: ""
                // pagina, periodoMax and periodoMin are sent exactly as given; this method applies
                // no range check to them.
                params["p_pagina"] = pagina.toString()
                params["p_periodo_max"] = periodoMax.toString()
                params["p_periodo_min"] = periodoMin.toString()
                params["p_udid"] = Dispositivo.getUDID(context)
                params["p_modelo"] = Dispositivo.getModelo()
                params["p_app_id"] = Dispositivo.getAppID(context)
                params["p_os"] = Dispositivo.getOS()
                params["p_versao_os"] = Dispositivo.getVersaoOS()
                params["p_versao_app"] = Dispositivo.getVersaoApp(context)

                // postString returns before any parsing starts, and every callback call below
                // happens on the thread that called getClientes.
                val response = ws.postString(strURL, params)

                try {
                    val json = JSONObject(response)
                    val locale = Locale("pt", "BR")
                    val dateFormat = java.text.SimpleDateFormat("dd/MM/yyyy", locale)

                    val codigo = json.getInt("codigo")

                    if (codigo == 0) {
                        // The reply array is read from the lojas key, as in the other store lists.
                        val lojasJson = json.getJSONArray("lojas")
                        val lojas = ArrayList<Empresa>()

                        for (i in 0 until lojasJson.length()) {
                            val l = lojasJson.getJSONObject(i)
                            val empresa = Empresa()
                            // Each entry is first mapped as in getLojasRepresentante. It then
                            // gains sales counts, days without buying, pending titles and the
                            // store-network id.
                            empresa.id = l.getInt("id_pessoa")
                            empresa.preposto = StringUtils.isEmpty(l.getString("id_pessoa_origem"))
                            empresa.razaoSocial = l.getString("razao_social")
                            empresa.cnpj = l.getString("cnpj")
                            empresa.nomeFantasia = l.getString("nome_fantasia")

                            if (l.has("logo")) {
                                empresa.logo = l.getString("logo")
                            } else {
                                // The fallback logo URL is based on Const.getUrl, while this list
                                // itself is requested from Const.getRawUrl.
                                empresa.logo = Uri.parse(Const.getUrl + context.getString(R.string.ws_display_img)).buildUpon()
                                        .appendQueryParameter("p_chave", params["p_chave"])
                                        .appendQueryParameter("p_tbl", "pessoas")
                                        .appendQueryParameter("p_campo", "id_pessoa")
                                        .appendQueryParameter("p_valor", empresa.id.toString())
                                        .appendQueryParameter("p_id_usuario", idUsuario.toString())
                                        .appendQueryParameter("p_udid", params["p_udid"])
                                        .appendQueryParameter("p_modelo", params["p_modelo"])
                                        .appendQueryParameter("p_app_id", params["p_app_id"])
                                        .appendQueryParameter("p_os", params["p_os"])
                                        .appendQueryParameter("p_versao_os", params["p_versao_os"])
                                        .appendQueryParameter("p_versao_app", params["p_versao_app"])
                                        .build().toString()
                            }

                            if (l.has("qtd_pontos")) {
                                empresa.qtdPontos = l.getInt("qtd_pontos")
                            }

                            if (l.has("ultima_visita") &&  !TextUtils.isEmpty(l.getString("ultima_visita"))) {
                                try {
                                    val data = Calendar.getInstance(locale)
                                    data.time = dateFormat.parse(l.getString("ultima_visita"))
                                    empresa.ultimaVisita = data
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                            if (l.has("latitude") && !TextUtils.isEmpty(l.getString("latitude"))) {
                                empresa.latitude = BigDecimal(l.getString("latitude")).toDouble()
                            }

                            if (l.has("longitude") && !TextUtils.isEmpty(l.getString("longitude"))) {
                                empresa.longitude = BigDecimal(l.getString("longitude")).toDouble()
                            }

                            if(l.has("descricao_cidade")) {
                                empresa.descricaoCidade = l.getString("descricao_cidade")
                            }

                            // The sales counts for three, six and twelve months, dias_sem_comprar
                            // and titulos_pendentes are all optional integers; absent keys keep
                            // the Empresa defaults.
                            if(l.has("qtd_vendas_3_meses")) {
                                empresa.qtdVendas3Meses = l.getInt("qtd_vendas_3_meses")
                            }

                            if(l.has("qtd_vendas_6_meses")) {
                                empresa.qtdVendas6Meses = l.getInt("qtd_vendas_6_meses")
                            }

                            if(l.has("qtd_vendas_12_meses")) {
                                empresa.qtdVendas12Meses = l.getInt("qtd_vendas_12_meses")
                            }

                            if(l.has("dias_sem_comprar")) {
                                empresa.diasSemComprar = l.getInt("dias_sem_comprar")
                            }

                            if(l.has("titulos_pendentes")) {
                                empresa.titulosPendentes = l.getInt("titulos_pendentes")
                            }

                            // isNull skips a JSON null. Otherwise optInt coerces the value, so
                            // "12" or 12 gives 12, while a non-numeric text such as "abc" gives -1
                            // instead of throwing.
                            if(l.has("codigo_rede_loja") && !l.isNull("codigo_rede_loja")) {
                                empresa.idRedeLoja = l.optInt("codigo_rede_loja", -1)
                            }

                            lojas.add(empresa)
                        }

                        // Success always reports code 0 with the resultado_busca text, even when
                        // the list is empty.
                        callback(
                                0,
                                context.getString(R.string.resultado_busca),
                                lojas)
                    } else {
                        callback(
                                json.getInt("codigo"),
                                json.getString("mensagem"),
                                null)
                    }
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                    // The callback methods pass localizedMessage here, whereas the
                    // TranslateMessage methods use message.
                    callback(2,
                            ex.localizedMessage,
                            null)
                }

            }
        }

        /**
         * A lighter client list from ws_clientes_basico with no filters or paging. Each entry gets
         * the required identity fields, preposto, logo, coordinates and city, but no points, visit
         * date or sales figures. Results arrive through callback with the same codes as
         * getClientes.
         */
        fun getClientesBasico(context: Context,
                              callback: (error: Int, message: String, companies: List<Empresa>?) -> Unit) {
            val ws = WebServiceFactory()
            if (!ws.isInternetDisponivel(context)) {
                callback(2,
                        context.getString(R.string.nao_ha_conexao_com_internet),
                        null)
            } else {
                val sharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                val idUsuario = sharedPreferences.getInt(Keys.USUARIO.ID_USUARIO, -1)
                val strURL = Const.getRawUrl + context.getString(R.string.ws_clientes_basico)
                val params = HashMap<String, String>()
                params["p_chave"] = context.getString(R.string.ws_chave)
                params["p_id_usuario"] = idUsuario.toString()
                params["p_udid"] = Dispositivo.getUDID(context)
                params["p_modelo"] = Dispositivo.getModelo()
                params["p_app_id"] = Dispositivo.getAppID(context)
                params["p_os"] = Dispositivo.getOS()
                params["p_versao_os"] = Dispositivo.getVersaoOS()
                params["p_versao_app"] = Dispositivo.getVersaoApp(context)

                val response = ws.postString(strURL, params)

                try {
                    val json = JSONObject(response)
                    val locale = Locale("pt", "BR")
                    val dateFormat = java.text.SimpleDateFormat("dd/mm/yyyy", locale)

                    val codigo = json.getInt("codigo")

                    if (codigo == 0) {
                        val lojasJson = json.getJSONArray("lojas")
                        val lojas = ArrayList<Empresa>()

                        for (i in 0 until lojasJson.length()) {
                            val l = lojasJson.getJSONObject(i)
                            val empresa = Empresa()
                            // The required keys match getClientes: id_pessoa, id_pessoa_origem,
                            // razao_social, cnpj and nome_fantasia must each be present, or the
                            // whole reply becomes code 2.
                            empresa.id = l.getInt("id_pessoa")
                            empresa.preposto = StringUtils.isEmpty(l.getString("id_pessoa_origem"))
                            empresa.razaoSocial = l.getString("razao_social")
                            empresa.cnpj = l.getString("cnpj")
                            empresa.nomeFantasia = l.getString("nome_fantasia")

                            if (l.has("logo")) {
                                empresa.logo = l.getString("logo")
                            } else {
                                empresa.logo = Uri.parse(Const.getUrl + context.getString(R.string.ws_display_img)).buildUpon()
                                        .appendQueryParameter("p_chave", params["p_chave"])
                                        .appendQueryParameter("p_tbl", "pessoas")
                                        .appendQueryParameter("p_campo", "id_pessoa")
                                        .appendQueryParameter("p_valor", empresa.id.toString())
                                        .appendQueryParameter("p_id_usuario", idUsuario.toString())
                                        .appendQueryParameter("p_udid", params["p_udid"])
                                        .appendQueryParameter("p_modelo", params["p_modelo"])
                                        .appendQueryParameter("p_app_id", params["p_app_id"])
                                        .appendQueryParameter("p_os", params["p_os"])
                                        .appendQueryParameter("p_versao_os", params["p_versao_os"])
                                        .appendQueryParameter("p_versao_app", params["p_versao_app"])
                                        .build().toString()
                            }

                            // Coordinates get the same empty-string skip and BigDecimal conversion
                            // as in the other list methods.
                            if (l.has("latitude") && !TextUtils.isEmpty(l.getString("latitude"))) {
                                empresa.latitude = BigDecimal(l.getString("latitude")).toDouble()
                            }

                            if (l.has("longitude") && !TextUtils.isEmpty(l.getString("longitude"))) {
                                empresa.longitude = BigDecimal(l.getString("longitude")).toDouble()
                            }

                            if(l.has("descricao_cidade")) {
                                empresa.descricaoCidade = l.getString("descricao_cidade")
                            }

                            lojas.add(empresa)
                        }

                        callback(
                                0,
                                context.getString(R.string.resultado_busca),
                                lojas)
                    } else {
                        callback(
                                json.getInt("codigo"),
                                json.getString("mensagem"),
                                null)
                    }
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                    callback(2,
                            ex.localizedMessage,
                            null)
                }
            }
        }

        /**
         * Lists client groups from ws_grupos_clientes as RedeLoja objects, filtered by search text
         * and the two periodo bounds. The callback receives code 0 with the list, the server's
         * codigo and mensagem with null, or 2 on local failure.
         */
        fun getGrupos(context: Context, src: String?, periodoMax: Int, periodoMin: Int,
                      callback: (error: Int, message: String, grupos: List<RedeLoja>?) -> Unit) {

            val ws = WebServiceFactory()
            if (!ws.isInternetDisponivel(context)) {
                callback(2,
                        context.getString(R.string.nao_ha_conexao_com_internet),
                        null)
            } else {
                val sharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                val idUsuario = sharedPreferences.getInt(Keys.USUARIO.ID_USUARIO, -1)
                val strURL = StringBuilder().append(Const.getRawUrl).append(context.getString(R.string.ws_grupos_clientes)).toString()
                val params = HashMap<String, String>()
                params["p_chave"] = context.getString(R.string.ws_chave)
                params["p_id_usuario"] = idUsuario.toString()
                params["p_periodo_max"] = periodoMax.toString()
                params["p_periodo_min"] = periodoMin.toString()
                // A null search is sent as an empty string, as in getClientes.
                params["p_search"] = src ?: ""
                params["p_udid"] = Dispositivo.getUDID(context)
                params["p_modelo"] = Dispositivo.getModelo()
                params["p_app_id"] = Dispositivo.getAppID(context)
                params["p_os"] = Dispositivo.getOS()
                params["p_versao_os"] = Dispositivo.getVersaoOS()
                params["p_versao_app"] = Dispositivo.getVersaoApp(context)

                val response = ws.postString(strURL, params)

                try {
                    val json = JSONObject(response)
                    val locale = Locale("pt", "BR")

                    val codigo = json.getInt("codigo")
                    if (codigo == 0) {
                        // The reply must hold a grupos array; a missing key throws and yields code
                        // 2. An empty array reports success with an empty list.
                        val gruposJson = json.getJSONArray("grupos")
                        val grupos = ArrayList<RedeLoja>()

                        for (i in 0 until gruposJson.length()) {
                            val g = gruposJson.getJSONObject(i)
                            val rede = RedeLoja()

                            // Every group field is optional: codigo, nome, days without buying and
                            // the three sales counts are copied only when present. An entry with
                            // none of them is still added, left as RedeLoja() built it.
                            if (g.has("codigo")) {
                                rede.codigo = g.getInt("codigo")
                            }

                            if (g.has("nome")) {
                                rede.nome = g.getString("nome")
                            }

                            if (g.has("dias_sem_comprar")) {
                                rede.diasSemComprar = g.getInt("dias_sem_comprar")
                            }

                            if(g.has("qtd_vendas_3_meses")) {
                                rede.qtdVendas3Meses = g.getInt("qtd_vendas_3_meses")
                            }

                            if(g.has("qtd_vendas_6_meses")) {
                                rede.qtdVendas6Meses = g.getInt("qtd_vendas_6_meses")
                            }

                            if(g.has("qtd_vendas_12_meses")) {
                                rede.qtdVendas12Meses = g.getInt("qtd_vendas_12_meses")
                            }

                            grupos.add(rede)
                        }

                        callback(
                                0,
                                context.getString(R.string.resultado_busca),
                                grupos)
                    } else {
                        callback(
                                json.getInt("codigo"),
                                json.getString("mensagem"),
                                null)
                    }
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                    callback(2,
                            ex.localizedMessage,
                            null)
                }
            }
        }

        /**
         * The basic variant of getGrupos sends no filter parameters and gives each RedeLoja only
         * codigo and nome, each copied when present.
         */
        fun getGruposBasico(context: Context,
                      callback: (error: Int, message: String, grupos: List<RedeLoja>?) -> Unit) {

            val ws = WebServiceFactory()
            if (!ws.isInternetDisponivel(context)) {
                callback(2,
                        context.getString(R.string.nao_ha_conexao_com_internet),
                        null)
            } else {
                val sharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                val idUsuario = sharedPreferences.getInt(Keys.USUARIO.ID_USUARIO, -1)
                val strURL = Const.getRawUrl + context.getString(R.string.ws_grupos_clientes_basico)
                val params = HashMap<String, String>()
                params["p_chave"] = context.getString(R.string.ws_chave)
                params["p_id_usuario"] = idUsuario.toString()
                params["p_udid"] = Dispositivo.getUDID(context)
                params["p_modelo"] = Dispositivo.getModelo()
                params["p_app_id"] = Dispositivo.getAppID(context)
                params["p_os"] = Dispositivo.getOS()
                params["p_versao_os"] = Dispositivo.getVersaoOS()
                params["p_versao_app"] = Dispositivo.getVersaoApp(context)

                val response = ws.postString(strURL, params)

                try {
                    val json = JSONObject(response)
                    val locale = Locale("pt", "BR")

                    val codigo = json.getInt("codigo")
                    if (codigo == 0) {
                        val gruposJson = json.getJSONArray("grupos")
                        val grupos = ArrayList<RedeLoja>()

                        for (i in 0 until gruposJson.length()) {
                            val g = gruposJson.getJSONObject(i)
                            val rede = RedeLoja()

                            if (g.has("codigo")) {
                                rede.codigo = g.getInt("codigo")
                            }

                            if (g.has("nome")) {
                                rede.nome = g.getString("nome")
                            }

                            grupos.add(rede)
                        }

                        callback(
                                0,
                                context.getString(R.string.resultado_busca),
                                grupos)
                    } else {
                        callback(
                                json.getInt("codigo"),
                                json.getString("mensagem"),
                                null)
                    }
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                    callback(2,
                            ex.localizedMessage,
                            null)
                }
            }
        }

        /**
         * Fetches one store by person id from ws_busca_loja at Const.getUrl. The reply holds a
         * single loja object rather than an array, and the resulting Empresa is the fourth
         * TranslateMessage argument.
         */
        fun getLoja(context: Context, idPessoa: Int): TranslateMessage {
            var translateMessage: TranslateMessage
            val ws = WebServiceFactory()
            if (!ws.isInternetDisponivel(context)) {
                translateMessage = TranslateMessage(2,
                        context.getString(R.string.nao_ha_conexao_com_internet))
            } else {
                val sharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                val idUsuario = sharedPreferences.getInt(Keys.USUARIO.ID_USUARIO, -1)
                val strURL = Const.getUrl + context.getString(R.string.ws_busca_loja)
                val params = HashMap<String, String>()
                params["p_chave"] = context.getString(R.string.ws_chave)
                params["p_id_usuario"] = idUsuario.toString()
                params["p_id_pessoa"] = idPessoa.toString()
                params["p_udid"] = Dispositivo.getUDID(context)
                params["p_modelo"] = Dispositivo.getModelo()
                params["p_app_id"] = Dispositivo.getAppID(context)
                params["p_os"] = Dispositivo.getOS()
                params["p_versao_os"] = Dispositivo.getVersaoOS()
                params["p_versao_app"] = Dispositivo.getVersaoApp(context)

                val response = ws.postString(strURL, params)

                try {
                    val json = JSONObject(response)
                    val codigo = json.getInt("codigo")
                    if (codigo == 0) {
                        // A missing loja object throws and becomes code 2 with the exception
                        // message.
                        val l = json.getJSONObject("loja")
                        val empresa = Empresa()
                        empresa.id = l.getInt("id_pessoa")
                        empresa.razaoSocial = l.getString("razao_social")
                        empresa.cnpj = l.getString("cnpj")
                        empresa.nomeFantasia = l.getString("nome_fantasia")

                        // The logo fallback matches the list methods: a display-image URL on the
                        // pessoas table for this id.
                        if (l.has("logo")) {
                            empresa.logo = l.getString("logo")
                        } else {
                            empresa.logo = Uri.parse(Const.getUrl + context.getString(R.string.ws_display_img)).buildUpon()
                                    .appendQueryParameter("p_chave", params["p_chave"])
                                    .appendQueryParameter("p_tbl", "pessoas")
                                    .appendQueryParameter("p_campo", "id_pessoa")
                                    .appendQueryParameter("p_valor", empresa.id.toString())
                                    .appendQueryParameter("p_id_usuario", idUsuario.toString())
                                    .appendQueryParameter("p_udid", params["p_udid"])
                                    .appendQueryParameter("p_modelo", params["p_modelo"])
                                    .appendQueryParameter("p_app_id", params["p_app_id"])
                                    .appendQueryParameter("p_os", params["p_os"])
                                    .appendQueryParameter("p_versao_os", params["p_versao_os"])
                                    .appendQueryParameter("p_versao_app", params["p_versao_app"])
                                    .build().toString()
                        }

                        if (l.has("qtd_pontos")) {
                            empresa.qtdPontos = l.getInt("qtd_pontos")
                        }

                        // The raw text is handed to Empresa.setUltimaVisita together with the
                        // pattern, instead of being parsed inline. No emptiness check comes first,
                        // so handling of an empty value rests on that method.
                        if (l.has("ultima_visita")) {
                            empresa.setUltimaVisita(l.getString("ultima_visita"), "dd/MM/yyyy")
                        }

                        if (l.has("latitude") && !TextUtils.isEmpty(l.getString("latitude"))) {
                            empresa.latitude = BigDecimal(l.getString("latitude")).toDouble()
                        }

                        if (l.has("longitude") && !TextUtils.isEmpty(l.getString("longitude"))) {
                            empresa.longitude = BigDecimal(l.getString("longitude")).toDouble()
                        }

                        if(l.has("descricao_cidade")) {
                            empresa.descricaoCidade = l.getString("descricao_cidade")
                        }

                        // geo_endereco is read only by the single-record methods getLoja and
                        // getCliente.
                        if(l.has("geo_endereco")) {
                            empresa.geoEndereco = l.getString("geo_endereco")
                        }


                        // preposto is never assigned in this method, so it keeps its Empresa
                        // default.
                        translateMessage = TranslateMessage(
                                0,
                                context.getString(R.string.resultado_busca),
                                null, empresa)
                    } else {
                        translateMessage = TranslateMessage(
                                json.getInt("codigo"),
                                json.getString("mensagem"))
                    }
                } catch (ex: JSONException) {
                    translateMessage = TranslateMessage(2,
                            ex.message)
                }

            }

            return translateMessage
        }

        /**
         * Fetches one client by person id from ws_cliente at Const.getRawUrl. It maps everything
         * getLoja does plus endereco, the sales counts and dias_sem_comprar, but not
         * titulos_pendentes or the network id.
         */
        fun getCliente(context: Context, idPessoa: Int): TranslateMessage {
            var translateMessage: TranslateMessage
            val ws = WebServiceFactory()
            if (!ws.isInternetDisponivel(context)) {
                translateMessage = TranslateMessage(2,
                        context.getString(R.string.nao_ha_conexao_com_internet))
            } else {
                val sharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                val idUsuario = sharedPreferences.getInt(Keys.USUARIO.ID_USUARIO, -1)
                val strURL = Const.getRawUrl + context.getString(R.string.ws_cliente)
                val params = HashMap<String, String>()
                params["p_chave"] = context.getString(R.string.ws_chave)
                params["p_id_usuario"] = idUsuario.toString()
                params["p_id_pessoa"] = idPessoa.toString()
                params["p_udid"] = Dispositivo.getUDID(context)
                params["p_modelo"] = Dispositivo.getModelo()
                params["p_app_id"] = Dispositivo.getAppID(context)
                params["p_os"] = Dispositivo.getOS()
                params["p_versao_os"] = Dispositivo.getVersaoOS()
                params["p_versao_app"] = Dispositivo.getVersaoApp(context)

                val response = ws.postString(strURL, params)

                try {
                    val json = JSONObject(response)
                    val codigo = json.getInt("codigo")
                    if (codigo == 0) {
                        val l = json.getJSONObject("loja")
                        val empresa = Empresa()
                        empresa.id = l.getInt("id_pessoa")
                        empresa.razaoSocial = l.getString("razao_social")
                        empresa.cnpj = l.getString("cnpj")
                        empresa.nomeFantasia = l.getString("nome_fantasia")

                        if (l.has("logo")) {
                            empresa.logo = l.getString("logo")
                        } else {
                            empresa.logo = Uri.parse(Const.getUrl + context.getString(R.string.ws_display_img)).buildUpon()
                                    .appendQueryParameter("p_chave", params["p_chave"])
                                    .appendQueryParameter("p_tbl", "pessoas")
                                    .appendQueryParameter("p_campo", "id_pessoa")
                                    .appendQueryParameter("p_valor", empresa.id.toString())
                                    .appendQueryParameter("p_id_usuario", idUsuario.toString())
                                    .appendQueryParameter("p_udid", params["p_udid"])
                                    .appendQueryParameter("p_modelo", params["p_modelo"])
                                    .appendQueryParameter("p_app_id", params["p_app_id"])
                                    .appendQueryParameter("p_os", params["p_os"])
                                    .appendQueryParameter("p_versao_os", params["p_versao_os"])
                                    .appendQueryParameter("p_versao_app", params["p_versao_app"])
                                    .build().toString()
                        }

                        if (l.has("qtd_pontos")) {
                            empresa.qtdPontos = l.getInt("qtd_pontos")
                        }

                        if (l.has("ultima_visita")) {
                            empresa.setUltimaVisita(l.getString("ultima_visita"), "dd/MM/yyyy")
                        }

                        if (l.has("latitude") && !TextUtils.isEmpty(l.getString("latitude"))) {
                            empresa.latitude = BigDecimal(l.getString("latitude")).toDouble()
                        }

                        if (l.has("longitude") && !TextUtils.isEmpty(l.getString("longitude"))) {
                            empresa.longitude = BigDecimal(l.getString("longitude")).toDouble()
                        }

                        if(l.has("descricao_cidade")) {
                            empresa.descricaoCidade = l.getString("descricao_cidade")
                        }

                        // endereco is read only here; getLoja reads geo_endereco but not this key.
                        if(l.has("endereco")) {
                            empresa.endereco = l.getString("endereco")
                        }

                        if(l.has("geo_endereco")) {
                            empresa.geoEndereco = l.getString("geo_endereco")
                        }

                        // The sales counts and days without buying are optional. Absent keys keep
                        // the Empresa defaults, but a present non-integer value throws, and the
                        // method then returns code 2.
                        if(l.has("qtd_vendas_3_meses")) {
                            empresa.qtdVendas3Meses = l.getInt("qtd_vendas_3_meses")
                        }

                        if(l.has("qtd_vendas_6_meses")) {
                            empresa.qtdVendas6Meses = l.getInt("qtd_vendas_6_meses")
                        }

                        if(l.has("qtd_vendas_12_meses")) {
                            empresa.qtdVendas12Meses = l.getInt("qtd_vendas_12_meses")
                        }

                        if(l.has("dias_sem_comprar")) {
                            empresa.diasSemComprar = l.getInt("dias_sem_comprar")
                        }

                        translateMessage = TranslateMessage(
                                0,
                                context.getString(R.string.resultado_busca),
                                null, empresa)
                    } else {
                        translateMessage = TranslateMessage(
                                json.getInt("codigo"),
                                json.getString("mensagem"))
                    }
                } catch (ex: JSONException) {
                    // As in getLoja, a parse failure gives code 2 with the raw exception message
                    // and no Empresa.
                    translateMessage = TranslateMessage(2,
                            ex.message)
                }

            }

            return translateMessage
        }
    }

}
