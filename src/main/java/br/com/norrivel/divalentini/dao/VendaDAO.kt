/*
 * Loads sales figures from a remote service: yearly and daily sales against targets, a two-year
 * comparison, best-selling lines and references, and sales per sub-region. Every method follows
 * one path: check connectivity through WebServiceFactory, read the user id from the
 * "properties_keys" shared preferences, fill a map of p_ parameters plus device fields from
 * Dispositivo, post it to Const.getRawUrl joined with an endpoint string resource, and parse a
 * JSON reply whose "codigo" 0 means success. The first three methods return a TranslateMessage.
 * The last three hand their outcome to a callback that runs on the calling thread before the
 * method returns. No state is kept between calls, since each call builds its own client and
 * parameter map.
 */
package br.com.norrivel.divalentini.dao

import android.content.Context
import android.util.Log
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.extensions.StringExtensions.parseBigDecimal
import br.com.norrivel.divalentini.factory.WebServiceFactory
import br.com.norrivel.divalentini.helper.Const
import br.com.norrivel.divalentini.helper.Dispositivo
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Empresa
import br.com.norrivel.divalentini.model.MetaDiaria
import br.com.norrivel.divalentini.model.MetaMensal
import br.com.norrivel.divalentini.model.RedeLoja
import br.com.norrivel.divalentini.model.Representada
import br.com.norrivel.divalentini.model.dashboard.MaisVendida
import br.com.norrivel.divalentini.model.dashboard.SubRegiao
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import org.json.JSONObject

/**
 * Has no instance members; callers reach every method through the companion, as
 * VendaDAO.getVendaAnual(...), without creating an object.
 */
class VendaDAO {

    companion object {

        /**
         * Returns one year of monthly quantity and target as an ArrayList of MetaMensal in
         * retorno.obj. ano and modo are sent as given, with no check. Every failure sets codigo to
         * 2 and leaves obj unset. On success codigo is not touched, so it keeps TranslateMessage's
         * starting value, and mensagem carries the server's text.
         */
        fun getVendaAnual(context: Context, ano: String, modo: String): TranslateMessage {

            val retorno = TranslateMessage()
            val api = WebServiceFactory()

            // Without connectivity no request is made, and the result is codigo 2 with the
            // localized no-internet string.
            if (api.isInternetDisponivel(context)) {
                try {
                    val params: MutableMap<String, String>
                    val properties = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

                    // The resource path is appended straight to the base, with no separator added
                    // here.
                    val host = Const.getRawUrl + context.getString(R.string.ws_venda_anual)

                    //WEBSERVICE VENDA ANUAL

                    params = HashMap()
                    params["p_chave"] = context.getString(R.string.ws_chave)
                    // If no user id is stored, getInt falls back to -1 and the request goes out
                    // with "-1".
                    params["p_id_usuario"] = properties.getInt(Keys.USUARIO.ID_USUARIO, -1).toString()
                    params["p_ano"] = ano
                    params["p_modo"] = modo
                    // These device fields, and the single-space p_assinatura, are built the same
                    // way in every method of this class.
                    params["p_udid"] = Dispositivo.getUDID(context)
                    params["p_modelo"] = Dispositivo.getModelo()
                    params["p_app_id"] = Dispositivo.getAppID(context)
                    params["p_os"] = Dispositivo.getOS()
                    params["p_versao_os"] = Dispositivo.getVersaoOS()
                    params["p_versao_app"] = Dispositivo.getVersaoApp(context)
                    params["p_assinatura"] = " "

                    // postString hands back the raw body as text. Any exception it raises goes to
                    // the catch and becomes codigo 2 with that exception's localized message.
                    val resultado = api.postString(host, params)
                    Log.e("RESPOSTA", resultado)

                    // A body that is not a JSON object makes this constructor throw, which is
                    // reported through the catch.
                    val json = JSONObject(resultado)

                    // getInt throws when codigo is missing or not numeric, and that also ends in
                    // the catch. Any nonzero code is flattened to 2, so the server's own code is
                    // lost, though its mensagem is still copied.
                    if (json.getInt("codigo") == 0) {
                        // With codigo 0 the registros array must be present. If it is absent,
                        // getJSONArray throws and the call fails with no partial list.
                        val registros = json.getJSONArray("registros")

                        val lista = ArrayList<MetaMensal>()

                        for (i in 0 until registros.length()) {
                            val jsonObject = registros.getJSONObject(i)

                            val metaMensal = MetaMensal()

                            // Each field is optional. A missing key leaves MetaMensal's default. A
                            // present value that parseBigDecimal cannot turn into a number becomes
                            // ZERO.
                            if (jsonObject.has("qtd"))
                                metaMensal.qtd = jsonObject.getString("qtd").parseBigDecimal() ?: BigDecimal.ZERO

                            if (jsonObject.has("meta"))
                                metaMensal.meta = jsonObject.getString("meta").parseBigDecimal() ?: BigDecimal.ZERO

                            if (jsonObject.has("mes"))
                                // "03" gives 3, while a non-numeric value such as "mar" gives 0.
                                metaMensal.mes = jsonObject.getString("mes").toIntOrNull() ?: 0

                            // Records keep the server's order. Nothing is sorted or grouped by
                            // month, and repeated months are kept.
                            lista.add(metaMensal)
                        }

                        retorno.obj = lista

                    } else {
                        retorno.codigo = 2
                    }

                    // This is read after both branches, so the server's text reaches the caller on
                    // success and on failure. If the key is absent, the JSONException sends
                    // control to the catch, which sets codigo 2 and replaces the message while obj
                    // keeps the list already set.
                    retorno.mensagem = json.getString("mensagem")

                } catch (e: Exception) {
                    e.printStackTrace()
                    retorno.codigo = 2
                    retorno.mensagem = e.localizedMessage
                }

            } else {
                retorno.codigo = 2
                retorno.mensagem = context.getString(R.string.nao_ha_conexao_com_internet)
            }

            return retorno
        }


        /**
         * Loads monthly quantities for two years side by side. Results go in retorno.params as a
         * two-element array: index 0 holds the azul list and index 1 the vermelha list, each of
         * MetaMensal with only qtd and mes filled. obj is not set here.
         */
        fun getComparativoAnual(context: Context, anoAzul: Int, anoVermelho: Int, modo: Int): TranslateMessage {

            val retorno = TranslateMessage()
            val api = WebServiceFactory()

            if (api.isInternetDisponivel(context)) {
                try {
                    val params: MutableMap<String, String>
                    val properties = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

                    val host = Const.getRawUrl + context.getString(R.string.ws_comparativo_anual)

                    //WEBSERVICE COMPARATIVO ANUAL

                    params = HashMap()
                    params["p_chave"] = context.getString(R.string.ws_chave)
                    params["p_id_usuario"] = properties.getInt(Keys.USUARIO.ID_USUARIO, -1).toString()
                    // The two years are sent as separate fields. Nothing requires them to differ
                    // or to follow any order.
                    params["p_ano_azul"] = anoAzul.toString()
                    params["p_ano_vermelho"] = anoVermelho.toString()
                    params["p_modo"] = modo.toString()
                    params["p_udid"] = Dispositivo.getUDID(context)
                    params["p_modelo"] = Dispositivo.getModelo()
                    params["p_app_id"] = Dispositivo.getAppID(context)
                    params["p_os"] = Dispositivo.getOS()
                    params["p_versao_os"] = Dispositivo.getVersaoOS()
                    params["p_versao_app"] = Dispositivo.getVersaoApp(context)
                    params["p_assinatura"] = " "

                    val resultado = api.postString(host, params)
                    val json = JSONObject(resultado)

                    if (json.getInt("codigo") == 0) {

                        val listaAzul = ArrayList<MetaMensal>()

                        // Both registros_azul and registros_vermelho are required. If either is
                        // missing, getJSONArray throws and no params are set, even when the azul
                        // list was already built.
                        val registrosAzul = json.getJSONArray("registros_azul")

                        for (i in 0 until registrosAzul.length()) {
                            val jsonObject = registrosAzul.getJSONObject(i)

                            val metaMensal = MetaMensal()

                            // Only qtd and mes are read, so a meta in these records is ignored and
                            // keeps MetaMensal's default.
                            if (jsonObject.has("qtd"))
                                metaMensal.qtd = jsonObject.getString("qtd").parseBigDecimal() ?: BigDecimal.ZERO

                            if (jsonObject.has("mes"))
                                metaMensal.mes = jsonObject.getString("mes").toIntOrNull() ?: 0

                            listaAzul.add(metaMensal)
                        }

                        val listaVermelha = ArrayList<MetaMensal>()

                        val registrosVermelho = json.getJSONArray("registros_vermelho")

                        for (i in 0 until registrosVermelho.length()) {
                            val jsonObject = registrosVermelho.getJSONObject(i)

                            val metaMensal = MetaMensal()

                            if (jsonObject.has("qtd"))
                                metaMensal.qtd = jsonObject.getString("qtd").parseBigDecimal() ?: BigDecimal.ZERO

                            if (jsonObject.has("mes"))
                                metaMensal.mes = jsonObject.getString("mes").toIntOrNull() ?: 0

                            listaVermelha.add(metaMensal)
                        }


                        // Callers must read params[0] as azul and params[1] as vermelha; swapping
                        // the order here swaps the two series for every caller.
                        retorno.params = arrayOf(listaAzul, listaVermelha)

                    } else {
                        retorno.codigo = 2
                    }

                    retorno.mensagem = json.getString("mensagem")

                } catch (e: Exception) {
                    e.printStackTrace()
                    retorno.codigo = 2
                    retorno.mensagem = e.localizedMessage
                }

            } else {
                retorno.codigo = 2
                retorno.mensagem = context.getString(R.string.nao_ha_conexao_com_internet)
            }

            return retorno
        }


        /**
         * Returns day-by-day figures for the month holding periodo as an ArrayList of MetaDiaria
         * in retorno.obj. Only month and year reach the server, so the day and time inside periodo
         * have no effect. Failure handling and the mensagem rule match getVendaAnual.
         */
        fun getVendaDiario(context: Context, periodo: Calendar): TranslateMessage {

            val retorno = TranslateMessage()
            val api = WebServiceFactory()

            if (api.isInternetDisponivel(context)) {
                try {
                    val params: MutableMap<String, String>
                    val properties = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

                    val host = Const.getRawUrl + context.getString(R.string.ws_venda_diaria)

                    //WEBSERVICE VENDA DIARIA

                    params = HashMap()
                    params["p_chave"] = context.getString(R.string.ws_chave)
                    params["p_id_usuario"] = properties.getInt(Keys.USUARIO.ID_USUARIO, -1).toString()
                    // Month and year come from the same Calendar through StringUtils.formataData
                    // with the patterns "MM" and "yyyy", and they are sent as two fields rather
                    // than one date.
                    params["p_mes"] = StringUtils.formataData(periodo, "MM")
                    params["p_ano"] = StringUtils.formataData(periodo, "yyyy")
                    params["p_udid"] = Dispositivo.getUDID(context)
                    params["p_modelo"] = Dispositivo.getModelo()
                    params["p_app_id"] = Dispositivo.getAppID(context)
                    params["p_os"] = Dispositivo.getOS()
                    params["p_versao_os"] = Dispositivo.getVersaoOS()
                    params["p_versao_app"] = Dispositivo.getVersaoApp(context)
                    params["p_assinatura"] = " "

                    val resultado = api.postString(host, params)
                    val json = JSONObject(resultado)

                    if (json.getInt("codigo") == 0) {
                        val registros = json.getJSONArray("registros")

                        val lista = ArrayList<MetaDiaria>()

                        for (i in 0 until registros.length()) {
                            val jsonObject = registros.getJSONObject(i)

                            val metaDiaria = MetaDiaria()

                            if (jsonObject.has("qtd"))
                                metaDiaria.qtd = jsonObject.getString("qtd").parseBigDecimal() ?: BigDecimal.ZERO

                            // JSON names differ from property names here: qtd_cliente fills
                            // qtdCliente, pe fills qtdPE and meta_pe fills metaPE. A rename on
                            // either side needs this mapping updated.
                            if (jsonObject.has("qtd_cliente"))
                                metaDiaria.qtdCliente = jsonObject.getString("qtd_cliente").parseBigDecimal() ?: BigDecimal.ZERO

                            if (jsonObject.has("pe"))
                                metaDiaria.qtdPE = jsonObject.getString("pe").parseBigDecimal() ?: BigDecimal.ZERO

                            if (jsonObject.has("meta"))
                                metaDiaria.meta = jsonObject.getString("meta").parseBigDecimal() ?: BigDecimal.ZERO

                            if (jsonObject.has("meta_pe"))
                                metaDiaria.metaPE = jsonObject.getString("meta_pe").parseBigDecimal() ?: BigDecimal.ZERO

                            if (jsonObject.has("dia"))
                                // Same fallback as the monthly parser: an absent key keeps the
                                // default, and a non-numeric dia gives 0. For example "07" gives
                                // 7.
                                metaDiaria.dia = jsonObject.getString("dia").toIntOrNull() ?: 0

                            lista.add(metaDiaria)
                        }

                        retorno.obj = lista

                    } else {
                        retorno.codigo = 2
                    }

                    retorno.mensagem = json.getString("mensagem")

                } catch (e: Exception) {
                    e.printStackTrace()
                    retorno.codigo = 2
                    retorno.mensagem = e.localizedMessage
                }

            } else {
                retorno.codigo = 2
                retorno.mensagem = context.getString(R.string.nao_ha_conexao_com_internet)
            }

            return retorno
        }

        /**
         * Lists best-selling product lines with paging and filters, and reports through the
         * callback instead of a return value. On success the callback gets 0, the local
         * resultado_busca string and the list, which may be empty. On a server error it gets the
         * server's own codigo and mensagem with a null list. Local failures give 2. With defaults,
         * page is 1, p_limit is empty, tipoData and geral are "1", ordering is empty, and both
         * dates are now, so the range starts and ends on today's date.
         */
        fun getLinhasMaisVendidas(context: Context,
                                  page: Int = 1,
                                  limit: Int? = null,
                                  tipoData: String = "1",
                                  geral: String = "1",
                                  ordenacao: String = "",
                                  dataInicial: Calendar? = Calendar.getInstance(),
                                  dataFinal: Calendar? = Calendar.getInstance(),
                                  representadas: List<Representada>? = null,
                                  prepostos: List<Empresa>? = null,
                                  clientes: List<Empresa>? = null,
                                  callback: ((codigo: Int?, mensagem: String, lista: List<MaisVendida>?) -> Unit)) {

            val api = WebServiceFactory()


            if (api.isInternetDisponivel(context)) {
                // chamado marks that the success callback has begun. An exception thrown from
                // inside that callback is then rethrown to the caller rather than starting a
                // second callback with code 2.
                var chamado = false
                try {
                    val properties = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

                    //WEBSERVICE LINHAS MAIS VENDIDAS

                    val host = Const.getRawUrl + context.getString(R.string.ws_linhas_mais_vendidas)

                    // Filters become comma-joined ids: representadas with ids 3 and 7 give "3,7".
                    // A null list and an empty list both give "", so the server cannot tell them
                    // apart.
                    val strRepresentadas = representadas?.map { it.id }?.joinToString(",") ?: ""
                    val strPrepostos = prepostos?.map { it.id }?.joinToString(",") ?: ""
                    val strClientes = clientes?.map { it.id }?.joinToString(",") ?: ""

                    val params = HashMap<String, String>()
                    params["p_chave"] = context.getString(R.string.ws_chave)
                    params["p_id_usuario"] = properties.getInt(Keys.USUARIO.ID_USUARIO, -1).toString()
                    params["p_tipo_data"] = tipoData
                    // A null limit is sent as an empty value and is never left out. A limit of 20
                    // becomes "20".
                    params["p_limit"] = limit?.toString() ?: ""
                    // Written with ASCII digits whatever the device language. A null date is sent
                    // as an empty string.
                    params["p_data_inicial"] = dataInicial?.let { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(it.time) } ?: ""
                    params["p_data_final"] = dataFinal?.let { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(it.time) } ?: ""
                    params["p_representadas"] = strRepresentadas
                    params["p_prepostos"] = strPrepostos
                    params["p_clientes"] = strClientes
                    params["p_ordenacao"] = ordenacao
                    params["p_geral"] = geral
                    // page is sent as given, with no check that it is positive.
                    params["p_page"] = page.toString()
                    params["p_udid"] = Dispositivo.getUDID(context)
                    params["p_modelo"] = Dispositivo.getModelo()
                    params["p_app_id"] = Dispositivo.getAppID(context)
                    params["p_os"] = Dispositivo.getOS()
                    params["p_versao_os"] = Dispositivo.getVersaoOS()
                    params["p_versao_app"] = Dispositivo.getVersaoApp(context)
                    params["p_assinatura"] = " "

                    // the access key is kept out of the log
                    Log.e("PARAMETROS", params.filterKeys { it != "p_chave" }.toString())

                    val resultado = api.postString(host, params)
                    // The raw reply is logged at error level on every call, before codigo is
                    // checked.
                    Log.e("ERRO", resultado)

                    val json = JSONObject(resultado)

                    // A nonzero codigo is passed to the callback as the server sent it, unlike the
                    // TranslateMessage methods, which flatten it to 2.
                    if (json.getInt("codigo") == 0) {

                        val registros = json.getJSONArray("registros")

                        var listaLinhasMaisVendidas = ArrayList<MaisVendida>()

                        for (i in 0 until registros.length()) {

                            val jsonObject = registros.getJSONObject(i)

                            val linhaMaisVendida = MaisVendida()

                            if (jsonObject.has("url_imagem"))
                                linhaMaisVendida.linkImagem = jsonObject.getString("url_imagem")

                            if (jsonObject.has("foto"))
                                linhaMaisVendida.foto = jsonObject.getString("foto")

                            if (jsonObject.has("linha"))
                                // nome comes from linha here, while getReferenciasMaisVendidas
                                // fills the same field from referencia.
                                linhaMaisVendida.nome = jsonObject.getString("linha")

                            if (jsonObject.has("qtd_pares"))
                                // The counts use getInt, which cuts decimals (3.7 gives 3) and
                                // throws on non-numeric text. Unlike the perc fallback, that throw
                                // drops the whole list and reports code 2.
                                linhaMaisVendida.qtd = jsonObject.getInt("qtd_pares")

                            if (jsonObject.has("qtd_rep"))
                                linhaMaisVendida.qtdRep = jsonObject.getInt("qtd_rep")

                            if (jsonObject.has("qtd_prep"))
                                linhaMaisVendida.qtdPrep = jsonObject.getInt("qtd_prep")

                            if (jsonObject.has("qtd_clientes"))
                                linhaMaisVendida.qtdClientes = jsonObject.getInt("qtd_clientes")

                            if (jsonObject.has("perc"))
                                // perc may use a decimal comma: "12,5" becomes "12.5", then 12.5.
                                // A value such as "1.234,5" turns into "1.234.5", which fails to
                                // parse and, like any other unreadable text, gives 0.0.
                                linhaMaisVendida.perc = jsonObject.getString("perc").replace(",", ".").toDoubleOrNull() ?: 0.0

                            listaLinhasMaisVendidas.add(linhaMaisVendida)
                        }

                        // This is set just before the callback, so only exceptions raised inside
                        // the callback are rethrown. Anything earlier still reaches the error
                        // callback.
                        chamado = true
                        // The success message comes from a local resource, so any mensagem in the
                        // reply is not used on this path.
                        callback(0, context.getString(R.string.resultado_busca), listaLinhasMaisVendidas)

                    } else
                        callback(json.getInt("codigo"), json.getString("mensagem"), null)

                } catch (e: Exception) {
                    // A failure raised inside the caller's own success handler goes back up to the
                    // caller and is not turned into a code-2 callback.
                    if (chamado) throw e
                    e.printStackTrace()
                    // Every exception raised before the callback, including JSON parsing and
                    // getInt failures, is reported as code 2.
                    callback(2, e.localizedMessage, null)
                }

            } else {
                // Offline, no request is made and the callback gets 2 with the localized
                // no-internet string.
                callback(2, context.getString(R.string.nao_ha_conexao_com_internet), null)
            }
        }

        /**
         * Uses the same parameters, defaults, filters and callback rules as getLinhasMaisVendidas,
         * but calls the referencias endpoint and fills nome from the referencia key. Unlike that
         * method, it does not log its parameters or the reply.
         */
        fun getReferenciasMaisVendidas(context: Context,
                                       page: Int = 1,
                                       limit: Int? = null,
                                       tipoData: String = "1",
                                       geral: String = "1",
                                       ordenacao: String = "",
                                       dataInicial: Calendar? = Calendar.getInstance(),
                                       dataFinal: Calendar? = Calendar.getInstance(),
                                       representadas: List<Representada>? = null,
                                       prepostos: List<Empresa>? = null,
                                       clientes: List<Empresa>? = null,
                                       callback: ((codigo: Int?, mensagem: String, lista: List<MaisVendida>?) -> Unit)) {

            val api = WebServiceFactory()


            if (api.isInternetDisponivel(context)) {
                var chamado = false
                try {
                    val properties = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

                    //WEBSERVICE REFERENCIAS MAIS VENDIDAS

                    val host = Const.getRawUrl + context.getString(R.string.ws_referencias_mais_vendidas)

                    val strRepresentadas = representadas?.map { it.id }?.joinToString(",") ?: ""
                    val strPrepostos = prepostos?.map { it.id }?.joinToString(",") ?: ""
                    val strClientes = clientes?.map { it.id }?.joinToString(",") ?: ""

                    val params = HashMap<String, String>()
                    params["p_chave"] = context.getString(R.string.ws_chave)
                    params["p_id_usuario"] = properties.getInt(Keys.USUARIO.ID_USUARIO, -1).toString()
                    params["p_tipo_data"] = tipoData
                    params["p_limit"] = limit?.toString() ?: ""
                    params["p_data_inicial"] = dataInicial?.let { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(it.time) } ?: ""
                    params["p_data_final"] = dataFinal?.let { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(it.time) } ?: ""
                    params["p_representadas"] = strRepresentadas
                    params["p_prepostos"] = strPrepostos
                    params["p_clientes"] = strClientes
                    params["p_ordenacao"] = ordenacao
                    params["p_geral"] = geral
                    params["p_page"] = page.toString()
                    params["p_udid"] = Dispositivo.getUDID(context)
                    params["p_modelo"] = Dispositivo.getModelo()
                    params["p_app_id"] = Dispositivo.getAppID(context)
                    params["p_os"] = Dispositivo.getOS()
                    params["p_versao_os"] = Dispositivo.getVersaoOS()
                    params["p_versao_app"] = Dispositivo.getVersaoApp(context)
                    params["p_assinatura"] = " "

                    val resultado = api.postString(host, params)

                    val json = JSONObject(resultado)

                    if (json.getInt("codigo") == 0) {

                        val registros = json.getJSONArray("registros")

                        var listaReferenciasMaisVendidas = ArrayList<MaisVendida>()

                        for (i in 0 until registros.length()) {

                            val jsonObject = registros.getJSONObject(i)

                            val referenciaMaisVendida = MaisVendida()
                            if (jsonObject.has("url_imagem"))
                                referenciaMaisVendida.linkImagem = jsonObject.getString("url_imagem")

                            if (jsonObject.has("foto"))
                                referenciaMaisVendida.foto = jsonObject.getString("foto")

                            // A record without referencia leaves nome unset, even if it carries a
                            // linha key.
                            if (jsonObject.has("referencia"))
                                referenciaMaisVendida.nome = jsonObject.getString("referencia")

                            if (jsonObject.has("qtd_pares"))
                                referenciaMaisVendida.qtd = jsonObject.getInt("qtd_pares")

                            if (jsonObject.has("qtd_rep"))
                                referenciaMaisVendida.qtdRep = jsonObject.getInt("qtd_rep")

                            if (jsonObject.has("qtd_prep"))
                                referenciaMaisVendida.qtdPrep = jsonObject.getInt("qtd_prep")

                            if (jsonObject.has("qtd_clientes"))
                                referenciaMaisVendida.qtdClientes = jsonObject.getInt("qtd_clientes")

                            if (jsonObject.has("perc"))
                                // Same comma handling and 0.0 fallback as perc for the product
                                // lines.
                                referenciaMaisVendida.perc = jsonObject.getString("perc").replace(",", ".").toDoubleOrNull() ?: 0.0

                            listaReferenciasMaisVendidas.add(referenciaMaisVendida)
                        }

                        chamado = true
                        callback(0, context.getString(R.string.resultado_busca), listaReferenciasMaisVendidas)

                    } else
                        callback(json.getInt("codigo"), json.getString("mensagem"), null)

                } catch (e: Exception) {
                    // The same rethrow rule as for the product lines: only a failure inside the
                    // success callback escapes this method.
                    if (chamado) throw e
                    e.printStackTrace()
                    callback(2, e.localizedMessage, null)
                }

            } else {
                callback(2, context.getString(R.string.nao_ha_conexao_com_internet), null)
            }
        }

        /**
         * Loads sales grouped by sub-region with the same date and filter options, plus a
         * store-network filter and no paging or limit. The callback follows the best-seller rules:
         * 0 with the local resultado_busca text and a list of SubRegiao on success, the server's
         * codigo and mensagem on a server error, and 2 for local failures.
         */
        fun getVendasSubRegiao(context: Context,
                               tipoData: String = "1",
                               ordenacao: String = "",
                               dataInicial: Calendar? = Calendar.getInstance(),
                               dataFinal: Calendar? = Calendar.getInstance(),
                               representadas: List<Representada>? = null,
                               prepostos: List<Empresa>? = null,
                               clientes: List<Empresa>? = null,
                               redeLojas: List<RedeLoja>? = null,
                               callback: ((codigo: Int?, mensagem: String, lista: List<SubRegiao>?) -> Unit)) {

            val api = WebServiceFactory()


            if (api.isInternetDisponivel(context)) {
                var chamado = false
                try {
                    val properties = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

                    //WEBSERVICE VENDAS POR SUB REGIAO

                    val host = Const.getRawUrl + context.getString(R.string.ws_vendas_por_sub_regioes)

                    val strRepresentadas = representadas?.map { it.id }?.joinToString(",") ?: ""
                    val strPrepostos = prepostos?.map { it.id }?.joinToString(",") ?: ""
                    val strClientes = clientes?.map { it.id }?.joinToString(",") ?: ""
                    // Store networks are sent by codigo rather than id, comma-joined like the
                    // other filters. A null or empty list gives "".
                    val strRedeLojas = redeLojas?.map { it.codigo }?.joinToString(",") ?: ""

                    val params = HashMap<String, String>()
                    params["p_chave"] = context.getString(R.string.ws_chave)
                    params["p_id_usuario"] = properties.getInt(Keys.USUARIO.ID_USUARIO, -1).toString()
                    params["p_data_inicial"] = dataInicial?.let { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(it.time) } ?: ""
                    params["p_data_final"] = dataFinal?.let { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(it.time) } ?: ""
                    params["p_tipo_data"] = tipoData
                    params["p_representadas"] = strRepresentadas
                    params["p_prepostos"] = strPrepostos
                    params["p_clientes"] = strClientes
                    params["p_rede_lojas"] = strRedeLojas
                    params["p_ordenacao"] = ordenacao
                    params["p_udid"] = Dispositivo.getUDID(context)
                    params["p_modelo"] = Dispositivo.getModelo()
                    params["p_app_id"] = Dispositivo.getAppID(context)
                    params["p_os"] = Dispositivo.getOS()
                    params["p_versao_os"] = Dispositivo.getVersaoOS()
                    params["p_versao_app"] = Dispositivo.getVersaoApp(context)
                    params["p_assinatura"] = " "

                    val resultado = api.postString(host, params)
                    val json = JSONObject(resultado)

                    if (json.getInt("codigo") == 0) {

                        val registros = json.getJSONArray("registros")
                        var listaVendasPorSubRegioes = ArrayList<SubRegiao>()

                        for (i in 0 until registros.length()) {

                            val jsonObject = registros.getJSONObject(i)

                            val vendaPorSubRegiao = SubRegiao()
                            if (jsonObject.has("nome"))
                                vendaPorSubRegiao.nome = jsonObject.getString("nome")

                            if (jsonObject.has("qtd_vendas"))
                                // Every qtd_ and total_ field goes through getInt, so 3.7 becomes
                                // 3. Non-numeric text throws and fails the whole call with code 2.
                                vendaPorSubRegiao.qtdVendas = jsonObject.getInt("qtd_vendas")

                            if (jsonObject.has("qtd_pares"))
                                vendaPorSubRegiao.qtdPares = jsonObject.getInt("qtd_pares")

                            if (jsonObject.has("qtd_clientes"))
                                vendaPorSubRegiao.qtdClientes = jsonObject.getInt("qtd_clientes")

                            if (jsonObject.has("total_vendas"))
                                vendaPorSubRegiao.totalVendas = jsonObject.getInt("total_vendas")

                            if (jsonObject.has("total_pares"))
                                vendaPorSubRegiao.totalPares = jsonObject.getInt("total_pares")

                            if (jsonObject.has("total_clientes"))
                                vendaPorSubRegiao.totalClientes = jsonObject.getInt("total_clientes")

                            if (jsonObject.has("volume_vendas"))
                                // The volume_ fields are decimals with the same comma handling as
                                // perc: "45,2" becomes 45.2, and unreadable text gives 0.0.
                                vendaPorSubRegiao.volumeVendas = jsonObject.getString("volume_vendas").replace(",", ".").toDoubleOrNull() ?: 0.0

                            if (jsonObject.has("volume_pares"))
                                vendaPorSubRegiao.volumePares = jsonObject.getString("volume_pares").replace(",", ".").toDoubleOrNull() ?: 0.0

                            if (jsonObject.has("volume_clientes"))
                                vendaPorSubRegiao.volumeClientes = jsonObject.getString("volume_clientes").replace(",", ".").toDoubleOrNull() ?: 0.0

                            listaVendasPorSubRegioes.add(vendaPorSubRegiao)
                        }

                        chamado = true
                        callback(0, context.getString(R.string.resultado_busca), listaVendasPorSubRegioes)

                    } else
                        callback(json.getInt("codigo"), json.getString("mensagem"), null)

                } catch (e: Exception) {
                    if (chamado) throw e
                    e.printStackTrace()
                    callback(2, e.localizedMessage, null)
                }

            } else {
                // Offline, no request is made and the callback gets 2 with the localized
                // no-internet string.
                callback(2, context.getString(R.string.nao_ha_conexao_com_internet), null)
            }
        }
    }
}
