/*
 * Fetches order data from a remote web service and turns the JSON replies into model objects. The
 * calls cover order lists, order totals, single orders with their items, a filtered order position
 * listing, and an electronic invoice PDF. Each function builds a string parameter map, posts it
 * through a fresh WebServiceFactory, and parses the reply. The map holds the p_chave resource, the
 * caller's filters and the same six device fields from Dispositivo. The order functions treat a
 * 'codigo' of 0 as success and otherwise pass on the server's code and 'mensagem'; local failures
 * such as no connection or unreadable replies use code 2. Results come back wrapped in
 * TranslateMessage, except getPosicaoPedidos, which reports through a callback; no state is kept
 * between calls.
 */
package br.com.norrivel.divalentini.dao

import android.content.Context
import android.text.TextUtils
import android.util.Log

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.extensions.CalendarExtensions
import br.com.norrivel.divalentini.extensions.StringExtensions
import br.com.norrivel.divalentini.factory.WebServiceFactory
import br.com.norrivel.divalentini.helper.Const
import br.com.norrivel.divalentini.helper.CriptografiaUtils
import br.com.norrivel.divalentini.helper.Dispositivo
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Empresa
import br.com.norrivel.divalentini.model.EtapaPedido
import br.com.norrivel.divalentini.model.Grade
import br.com.norrivel.divalentini.model.Pedido
import br.com.norrivel.divalentini.model.PedidoItem
import br.com.norrivel.divalentini.model.Produto
import br.com.norrivel.divalentini.model.RedeLoja
import br.com.norrivel.divalentini.model.Representada
import br.com.norrivel.divalentini.model.TotalPedidos

import java.io.File
import java.math.BigDecimal
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * The class has no instance members; every function lives in the companion object and is called as
 * PedidoDAO.getX(...), each one building its own factory, formatter and result objects.
 */
class PedidoDAO
{
    companion object
    {
        /**
         * Recupera a lista de pedidos de um usuario
         */
        fun getPedidos(context: Context, idUsuario : Int, periodo : Int, arrayIdEmpresas : IntArray) : TranslateMessage {
            // A new factory per call, so nothing from an earlier request carries over and the
            // functions can be called in any order.
            val webServiceFactory = WebServiceFactory()
            var returnMessage : TranslateMessage

            // Connectivity is checked before any parameter is built; when it fails no request is
            // made and the result is code 2 with the no-connection resource text.
            if (webServiceFactory.isInternetDisponivel(context)) {
                try {

                    // The endpoint is the Const.getUrl base followed by the ws_pedidos string
                    // resource, so the path is changed in resources, not here.
                    val url = "${Const.getUrl}${context.getString(R.string.ws_pedidos)}"

                    val mapParams = HashMap<String, String>()
                    // p_chave comes from the ws_chave resource and is sent by every request in
                    // this file.
                    mapParams["p_chave"] = context.getString(R.string.ws_chave)
                    mapParams["p_id_usuario"] = idUsuario.toString()

                    // An empty company filter is still sent, as an empty string, so the p_empresas
                    // parameter is present in every request from this function.
                    if (arrayIdEmpresas.isNotEmpty()) {
                        // Company ids are joined by StringUtils.join with a comma separator.
                        mapParams["p_empresas"] = StringUtils.join(arrayIdEmpresas, ",")
                    }
                    else {
                        mapParams["p_empresas"] = ""
                    }

                    // periodo is sent as its decimal text with no range check here; whatever the
                    // caller passes reaches the server unchanged.
                    mapParams["p_periodo"] = periodo.toString()
                    // The six device fields from here down are added the same way by every request
                    // in this file.
                    mapParams["p_udid"] = Dispositivo.getUDID(context)
                    mapParams["p_modelo"] = Dispositivo.getModelo()
                    mapParams["p_app_id"] = Dispositivo.getAppID(context)
                    mapParams["p_os"] = Dispositivo.getOS()
                    mapParams["p_versao_os"] = Dispositivo.getVersaoOS()
                    mapParams["p_versao_app"] = Dispositivo.getVersaoApp(context)

                    // This call returns the raw response body before parsing starts; the body must
                    // be a JSON object, otherwise the JSONObject constructor throws and the
                    // JSONException branch turns the call into code 2.
                    val resultado = webServiceFactory.postString(url, mapParams)
                    val jsonObject = JSONObject(resultado)

                    // Only 0 counts as success; getInt throws when 'codigo' is missing or not
                    // numeric, which also ends in the JSONException branch.
                    if(jsonObject.getInt("codigo") == 0) {
                        val jsonArrayPedidos = jsonObject.getJSONArray("pedidos")
                        val listPedidos = ArrayList<Pedido>()
                        // One pt-BR formatter serves every date in this response; the pattern has
                        // day, month and year only, so parsed dates fall at midnight in the
                        // device's default time zone.
                        val locale = Locale("pt", "BR")
                        val dateFormat = SimpleDateFormat("dd/MM/yyyy", locale)

                        (0..jsonArrayPedidos.length() - 1).forEach {
                            val jsonPedido = jsonArrayPedidos.getJSONObject(it)

                            val empresa = Empresa()
                            val pedido = Pedido()

                            // Both ids are the position in the response array, not a server id:
                            // the third order gets empresa.id and pedido.id equal to 2. The
                            // server's order identifier is kept as text in pedido.pedido.
                            empresa.id = it
                            empresa.cnpj = jsonPedido.getString("cnpj")
                            // This endpoint's reply isn't read for a trade name, so it is set to
                            // an empty string for every order.
                            empresa.nomeFantasia = ""
                            empresa.razaoSocial = jsonPedido.getString("cliente")

                            pedido.empresa = empresa
                            pedido.id = it
                            pedido.pedido = jsonPedido.getString("id_pedido")
                            pedido.qtdPares = jsonPedido.getInt("quantidade")
                            // getDouble also accepts a numeric string; a missing or non-numeric
                            // 'valor' throws and fails the whole call.
                            pedido.valorPares = BigDecimal(jsonPedido.getDouble("valor"))

                            // An empty data_emissao gives a null date. A missing key throws
                            // JSONException, and text not in dd/MM/yyyy form throws
                            // ParseException; either one discards every order already parsed and
                            // returns code 2.
                            if (TextUtils.isEmpty(jsonPedido.getString("data_emissao"))) {
                                pedido.dataEmissao = null
                            }
                            else {
                                // A separate Calendar is made for each date so that no two orders
                                // share one mutable instance.
                                val calendar = Calendar.getInstance(locale)
                                calendar.time = dateFormat.parse(jsonPedido.getString("data_emissao"))

                                pedido.dataEmissao = calendar
                            }

                            // Every order must carry an 'etapas' array; one order without it fails
                            // the whole response.
                            val jsonArrayEtapas = jsonPedido.getJSONArray("etapas")
                            val listEtapas = ArrayList<EtapaPedido>()

                            (0..jsonArrayEtapas.length() - 1).forEach {
                                val jsonEtapa = jsonArrayEtapas.getJSONObject(it)

                                val etapa = EtapaPedido()
                                etapa.id = it
                                // Only the integer 1 marks a stage as done; 0, 2 or any other
                                // number leaves it not done.
                                etapa.concluida = jsonEtapa.getInt("concluido") == 1

                                if (TextUtils.isEmpty(jsonEtapa.getString("data"))) {
                                    etapa.data = null
                                }
                                else {
                                    val calendar = Calendar.getInstance(locale)
                                    calendar.time = dateFormat.parse(jsonEtapa.getString("data"))

                                    etapa.data = calendar
                                }

                                // Note the crossed mapping: the JSON 'descricao' becomes titulo
                                // and the JSON 'extra' becomes descricao.
                                etapa.titulo = jsonEtapa.getString("descricao")
                                etapa.descricao = jsonEtapa.getString("extra")

                                listEtapas.add(etapa)
                            }

                            pedido.etapaPedidos = listEtapas
                            // An empty stage list leaves the order waiting. The order counts as
                            // waiting unless the last stage in the list is completed, so the order
                            // of stages sent by the server matters.
                            if (listEtapas.lastOrNull()?.concluida == true) {
                                pedido.aguardando = false
                            }
                            else {
                                pedido.aguardando = true
                            }

                            listPedidos.add(pedido)
                        }

                        // On success the list travels in the fourth argument and the message is a
                        // fixed literal, not a string resource.
                        returnMessage = TranslateMessage(0, "pedidos encontrados", null, listPedidos)
                    }
                    else {
                        // Server errors keep the server's own code and text; if 'mensagem' is
                        // absent, getString throws and the call ends in the JSONException branch
                        // with code 2 instead.
                        returnMessage = TranslateMessage(jsonObject.getInt("codigo"), jsonObject.getString("mensagem"))

                        // The extra developer text is copied only when the server sends it, so the
                        // field keeps its default otherwise.
                        if (jsonObject.has("mensagemdesenvolvedor")) {
                            returnMessage.mensagemDesenvolvedor = jsonObject.getString("mensagemdesenvolvedor")
                        }
                    }

                }
                catch (je : JSONException) {
                    // Malformed JSON, missing fields and wrong types all end here with code 2 and
                    // one shared resource message; the exception text goes in the third argument.
                    returnMessage = TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), je.message)
                }
                catch (pe : ParseException) {
                    // A date that dd/MM/yyyy can't read ends here with the same code and message
                    // as a JSON error, so callers can't tell the two apart by code.
                    returnMessage = TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), pe.message)
                }
            }
            else {
                returnMessage = TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet))
            }

            // Every branch assigns returnMessage exactly once, so this single return covers
            // success, server error, parse failure and no connection.
            return returnMessage
        }

        /**
         * Recupera a lista de pedidos do cliente
         */
        fun getPedidosClientes(context: Context, idUsuario : Int, page : Int, periodo : Int, arrayIdEmpresas : IntArray, arrayEtapas : IntArray, modo : String) : TranslateMessage {
            val webServiceFactory = WebServiceFactory()
            var returnMessage : TranslateMessage

            if (webServiceFactory.isInternetDisponivel(context)) {
                try {

                    // This endpoint uses Const.getRawUrl as its base, unlike getPedidos, which
                    // uses Const.getUrl.
                    val url = "${Const.getRawUrl}${context.getString(R.string.ws_pedidos_cliente)}"

                    val mapParams = HashMap<String, String>()
                    mapParams["p_chave"] = context.getString(R.string.ws_chave)
                    mapParams["p_id_usuario"] = idUsuario.toString()
                    // page is sent as its decimal text; paging is left to the server and each page
                    // is parsed on its own, so pedido.id restarts at 0 on every page.
                    mapParams["p_page"] = page.toString()

                    if (arrayIdEmpresas.isNotEmpty()) {
                        mapParams["p_empresas"] = StringUtils.join(arrayIdEmpresas, ",")
                    }
                    else {
                        mapParams["p_empresas"] = ""
                    }

                    // The stage filter follows the same rule as the company filter: an empty array
                    // sends an empty string.
                    if (arrayEtapas.isNotEmpty()) {
                        mapParams["p_etapas"] = StringUtils.join(arrayEtapas, ",")
                    }
                    else {
                        mapParams["p_etapas"] = ""
                    }

                    // modo goes out verbatim, with no check on its value here.
                    mapParams["p_modo"] = modo

                    mapParams["p_periodo"] = periodo.toString()
                    mapParams["p_udid"] = Dispositivo.getUDID(context)
                    mapParams["p_modelo"] = Dispositivo.getModelo()
                    mapParams["p_app_id"] = Dispositivo.getAppID(context)
                    mapParams["p_os"] = Dispositivo.getOS()
                    mapParams["p_versao_os"] = Dispositivo.getVersaoOS()
                    mapParams["p_versao_app"] = Dispositivo.getVersaoApp(context)

                    // mapParams - "p_chave" builds a new map without the key just for this log
                    // line at error level; the map posted below still holds p_chave.
                    Log.e("PARAMS", (mapParams - "p_chave").toString())

                    val resultado = webServiceFactory.postString(url, mapParams)
                    val jsonObject = JSONObject(resultado)

                    if(jsonObject.getInt("codigo") == 0) {
                        val jsonArrayPedidos = jsonObject.getJSONArray("pedidos")
                        val listPedidos = ArrayList<Pedido>()
                        val locale = Locale("pt", "BR")
                        val dateFormat = SimpleDateFormat("dd/MM/yyyy", locale)

                        (0..jsonArrayPedidos.length() - 1).forEach {
                            val jsonPedido = jsonArrayPedidos.getJSONObject(it)

                            val empresa = Empresa()
                            // A second Empresa holds the sales representative, kept apart from the
                            // customer Empresa.
                            val empresaRep = Empresa();
                            val representada = Representada()
                            val pedido = Pedido()

                            empresa.id = it
                            empresa.cnpj = jsonPedido.getString("cnpj")
                            empresa.nomeFantasia = ""
                            empresa.razaoSocial = jsonPedido.getString("cliente")

                            pedido.empresa = empresa
                            pedido.id = it
                            pedido.pedido = jsonPedido.getString("id_pedido")
                            pedido.qtdPares = jsonPedido.getInt("quantidade")
                            pedido.valorPares = BigDecimal(jsonPedido.getDouble("valor"))

                            if (TextUtils.isEmpty(jsonPedido.getString("data_emissao"))) {
                                pedido.dataEmissao = null
                            }
                            else {
                                val calendar = Calendar.getInstance(locale)
                                calendar.time = dateFormat.parse(jsonPedido.getString("data_emissao"))

                                pedido.dataEmissao = calendar
                            }

                            // Unlike data_emissao, data_previsao is optional: a missing key or an
                            // empty value gives null instead of failing the call.
                            if (jsonPedido.has("data_previsao") && !TextUtils.isEmpty(jsonPedido.getString("data_previsao"))) {
                                val calendar = Calendar.getInstance(locale)
                                calendar.time = dateFormat.parse(jsonPedido.getString("data_previsao"))

                                pedido.dataPrevisao = calendar
                            }
                            else {
                                pedido.dataPrevisao = null
                            }

                            // Each representative field is set only when its key exists; optInt
                            // falls back to 0 when the value isn't numeric, so "abc" gives id 0.
                            if (jsonPedido.has("id_representante")) {
                                empresaRep.id = jsonPedido.optInt("id_representante", 0)
                            }
                            if (jsonPedido.has("nome_rep")) {
                                empresaRep.razaoSocial = jsonPedido.getString("nome_rep")
                            }
                            if (jsonPedido.has("fantasia_rep")) {
                                empresaRep.nomeFantasia = jsonPedido.getString("fantasia_rep")
                            }

                            // The representative is attached even when none of the three keys came
                            // back, so callers get an Empresa with its default fields rather than
                            // null.
                            pedido.representante = empresaRep

                            // Brand id and name follow the same rules as the representative
                            // fields, and the Representada is attached in every case.
                            if (jsonPedido.has("id_marca")) {
                                representada.id = jsonPedido.optInt("id_marca", 0)
                            }
                            if (jsonPedido.has("marca")) {
                                representada.nome = jsonPedido.getString("marca")
                            }

                            pedido.representada = representada

                            val jsonArrayEtapas = jsonPedido.getJSONArray("etapas")
                            val listEtapas = ArrayList<EtapaPedido>()

                            (0..jsonArrayEtapas.length() - 1).forEach {
                                val jsonEtapa = jsonArrayEtapas.getJSONObject(it)

                                val etapa = EtapaPedido()
                                etapa.id = it
                                etapa.concluida = jsonEtapa.getInt("concluido") == 1

                                if (TextUtils.isEmpty(jsonEtapa.getString("data"))) {
                                    etapa.data = null
                                }
                                else {
                                    val calendar = Calendar.getInstance(locale)
                                    calendar.time = dateFormat.parse(jsonEtapa.getString("data"))

                                    etapa.data = calendar
                                }

                                etapa.titulo = jsonEtapa.getString("descricao")
                                etapa.descricao = jsonEtapa.getString("extra")

                                listEtapas.add(etapa)
                            }

                            pedido.etapaPedidos = listEtapas
                            // Only the final entry is checked: stages [done, done, not done] give
                            // aguardando true, while [not done, done] give false.
                            if (listEtapas.lastOrNull()?.concluida == true) {
                                pedido.aguardando = false
                            }
                            else {
                                pedido.aguardando = true
                            }

                            listPedidos.add(pedido)
                        }

                        // The success message is the same literal as in getPedidos, so callers
                        // tell the two results apart by which function they called.
                        returnMessage = TranslateMessage(0, "pedidos encontrados", null, listPedidos)
                    }
                    else {
                        // Server errors pass through as in getPedidos, including the optional
                        // developer text below.
                        returnMessage = TranslateMessage(jsonObject.getInt("codigo"), jsonObject.getString("mensagem"))

                        if (jsonObject.has("mensagemdesenvolvedor")) {
                            returnMessage.mensagemDesenvolvedor = jsonObject.getString("mensagemdesenvolvedor")
                        }
                    }

                }
                catch (je : JSONException) {
                    // JSON failures and date failures below both become code 2 with the same
                    // resource message.
                    returnMessage = TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), je.message)
                }
                catch (pe : ParseException) {
                    returnMessage = TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), pe.message)
                }
            }
            else {
                returnMessage = TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet))
            }

            return returnMessage
        }

        /**
         * Recupera o total de pedidos de um cliente
         */
        fun getTotalPedidosClientes(context: Context, idUsuario : Int, periodo : Int, arrayIdEmpresas : IntArray, arrayEtapas : IntArray, modo : String) : TranslateMessage {
            val webServiceFactory = WebServiceFactory()
            var returnMessage : TranslateMessage

            if (webServiceFactory.isInternetDisponivel(context)) {
                try {

                    // The totals endpoint uses the getRawUrl base with the
                    // ws_total_pedidos_cliente resource, and takes the same filters as the list
                    // call except page.
                    val url = "${Const.getRawUrl}${context.getString(R.string.ws_total_pedidos_cliente)}"

                    val mapParams = HashMap<String, String>()
                    mapParams["p_chave"] = context.getString(R.string.ws_chave)
                    mapParams["p_id_usuario"] = idUsuario.toString()

                    if (arrayIdEmpresas.isNotEmpty()) {
                        mapParams["p_empresas"] = StringUtils.join(arrayIdEmpresas, ",")
                    }
                    else {
                        mapParams["p_empresas"] = ""
                    }

                    // An empty stage array again sends an empty string rather than leaving
                    // p_etapas out.
                    if (arrayEtapas.isNotEmpty()) {
                        mapParams["p_etapas"] = StringUtils.join(arrayEtapas, ",")
                    }
                    else {
                        mapParams["p_etapas"] = ""
                    }

                    mapParams["p_modo"] = modo

                    mapParams["p_periodo"] = periodo.toString()
                    mapParams["p_udid"] = Dispositivo.getUDID(context)
                    mapParams["p_modelo"] = Dispositivo.getModelo()
                    mapParams["p_app_id"] = Dispositivo.getAppID(context)
                    mapParams["p_os"] = Dispositivo.getOS()
                    mapParams["p_versao_os"] = Dispositivo.getVersaoOS()
                    mapParams["p_versao_app"] = Dispositivo.getVersaoApp(context)

                    // The same log of the map without the key as in the list call, here under the
                    // tag PARAMS_TOTAL.
                    Log.e("PARAMS_TOTAL", (mapParams - "p_chave").toString())

                    val resultado = webServiceFactory.postString(url, mapParams)
                    val jsonObject = JSONObject(resultado)

                    // On success a TotalPedidos is returned even when both fields are missing, in
                    // which case it keeps its default values.
                    if(jsonObject.getInt("codigo") == 0) {
                        val totalPedidosCliente = TotalPedidos()

                        // quantidade and valor_total are each optional and read on their own, so
                        // one can be present without the other.
                        if (jsonObject.has("quantidade")) {
                            totalPedidosCliente.quantidade = jsonObject.getInt("quantidade")
                        }

                        if (jsonObject.has("valor_total")) {
                            // getDouble also accepts a numeric string here; a present but
                            // non-numeric value throws and ends in the catch below.
                            totalPedidosCliente.valorTotal = BigDecimal(jsonObject.getDouble("valor_total"))
                        }

                        // The payload is a single TotalPedidos object, not a list as in the other
                        // list functions.
                        returnMessage = TranslateMessage(0, "pedidos encontrados", null, totalPedidosCliente)
                    }
                    else {
                        returnMessage = TranslateMessage(jsonObject.getInt("codigo"), jsonObject.getString("mensagem"))

                        if (jsonObject.has("mensagemdesenvolvedor")) {
                            returnMessage.mensagemDesenvolvedor = jsonObject.getString("mensagemdesenvolvedor")
                        }
                    }

                }
                catch (je : JSONException) {
                    // Only JSONException is caught here, since this reply contains no dates to
                    // parse.
                    returnMessage = TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), je.message)
                }
            }
            else {
                returnMessage = TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet))
            }

            return returnMessage
        }

        /**
         * Recupera um pedido de um usuario
         */
        fun getPedido(context: Context, idUsuario : Int, idPedido : String) : TranslateMessage {
            val webServiceFactory = WebServiceFactory()
            var returnMessage : TranslateMessage

            if (webServiceFactory.isInternetDisponivel(context)) {
                try {

                    // Single-order lookup on the getUrl base with the ws_pedido resource.
                    val url = "${Const.getUrl}${context.getString(R.string.ws_pedido)}"

                    val mapParams = HashMap<String, String>()
                    mapParams["p_chave"] = context.getString(R.string.ws_chave)
                    mapParams["p_id_usuario"] = idUsuario.toString()
                    // idPedido is sent as text, the same type as pedido.pedido in the list
                    // results.
                    mapParams["p_pedido"] = idPedido
                    mapParams["p_udid"] = Dispositivo.getUDID(context)
                    mapParams["p_modelo"] = Dispositivo.getModelo()
                    mapParams["p_app_id"] = Dispositivo.getAppID(context)
                    mapParams["p_os"] = Dispositivo.getOS()
                    mapParams["p_versao_os"] = Dispositivo.getVersaoOS()
                    mapParams["p_versao_app"] = Dispositivo.getVersaoApp(context)

                    val resultado = webServiceFactory.postString(url, mapParams)
                    val jsonObject = JSONObject(resultado)

                    if(jsonObject.getInt("codigo") == 0) {
                        // The order arrives as one object under 'pedido', not as an array.
                        val jsonPedido = jsonObject.getJSONObject("pedido")
                        val locale = Locale("pt", "BR")
                        val dateFormat = SimpleDateFormat("dd/MM/yyyy", locale)

                        val empresa = Empresa()
                        val pedido = Pedido()

                        // With a single order there is no array position, so both ids are fixed at
                        // 1.
                        empresa.id = 1
                        empresa.cnpj = jsonPedido.getString("cnpj")
                        empresa.nomeFantasia = ""
                        empresa.razaoSocial = jsonPedido.getString("cliente")

                        pedido.empresa = empresa
                        pedido.id = 1
                        pedido.pedido = jsonPedido.getString("id_pedido")
                        pedido.qtdPares = jsonPedido.getInt("quantidade")
                        pedido.valorPares = BigDecimal(jsonPedido.getDouble("valor"))
                        // 'nf' is required here; a missing key throws and the whole call returns
                        // code 2.
                        pedido.NF = jsonPedido.getString("nf")

                        if (TextUtils.isEmpty(jsonPedido.getString("data_emissao"))) {
                            pedido.dataEmissao = null
                        }
                        else {
                            val calendar = Calendar.getInstance(locale)
                            calendar.time = dateFormat.parse(jsonPedido.getString("data_emissao"))

                            pedido.dataEmissao = calendar
                        }

                        val jsonArrayEtapas = jsonPedido.getJSONArray("etapas")
                        val listEtapas = ArrayList<EtapaPedido>()

                        (0..jsonArrayEtapas.length() - 1).forEach {
                            val jsonEtapa = jsonArrayEtapas.getJSONObject(it)

                            val etapa = EtapaPedido()
                            etapa.id = it
                            etapa.concluida = jsonEtapa.getInt("concluido") == 1

                            if (TextUtils.isEmpty(jsonEtapa.getString("data"))) {
                                etapa.data = null
                            }
                            else {
                                val calendar = Calendar.getInstance(locale)
                                calendar.time = dateFormat.parse(jsonEtapa.getString("data"))

                                etapa.data = calendar
                            }

                            etapa.titulo = jsonEtapa.getString("descricao")
                            etapa.descricao = jsonEtapa.getString("extra")

                            listEtapas.add(etapa)
                        }

                        pedido.etapaPedidos = listEtapas
                        // A single-stage order marked done, for example, gives aguardando false.
                        if (listEtapas.lastOrNull()?.concluida == true) {
                            pedido.aguardando = false
                        }
                        else {
                            pedido.aguardando = true
                        }

                        // 'itens' is required, and each entry becomes a PedidoItem wrapping its
                        // own Produto.
                        val jsonArrayItens = jsonPedido.getJSONArray("itens")
                        val listItens = ArrayList<PedidoItem>()

                        (0..jsonArrayItens.length() - 1).forEach {
                            val jsonItem = jsonArrayItens.getJSONObject(it)

                            val itemPedido = PedidoItem()
                            val produto = Produto()

                            // Each product gets exactly one image: the link_imagem text is wrapped
                            // in a one-element list.
                            val listImagem = ArrayList<String>()
                            listImagem.add(jsonItem.getString("link_imagem"))

                            // produto.id is the item's position in 'itens', not a catalogue id.
                            produto.id = it
                            produto.imagens = listImagem
                            produto.titulo = jsonItem.getString("titulo")
                            produto.valor = BigDecimal(jsonItem.getDouble("valor_unitario"))

                            val jsonArrayGrade = jsonItem.getJSONArray("grade")
                            val listGrades = ArrayList<Grade>()

                            (0..jsonArrayGrade.length()-1).forEach {
                                val jsonGrade = jsonArrayGrade.getJSONObject(it)

                                // Inside this lambda 'it' is the size index within the current
                                // item, and both of the first two Grade arguments receive it: the
                                // second size entry gives Grade(1, 1, numero, quantidade).
                                val grade = Grade(it, it, jsonGrade.getString("numero"), jsonGrade.getInt("quantidade"))

                                listGrades.add(grade)
                            }

                            itemPedido.id = it
                            itemPedido.grade = listGrades
                            itemPedido.produto = produto
                            // The item's quantity comes from its own 'quantidade' field; it is not
                            // summed from the grade entries and the two are not cross-checked
                            // here.
                            itemPedido.qtd = jsonItem.getInt("quantidade")
                            // As with stages, only the integer 1 marks an item as invoiced.
                            itemPedido.faturado = jsonItem.getInt("faturado") == 1

                            listItens.add(itemPedido)
                        }

                        // Items are attached after the stages; a failure in either part discards
                        // the whole order, so this order of steps doesn't change the result.
                        pedido.itens = listItens;

                        // The payload is the Pedido itself rather than a list, under the same
                        // literal message as the list functions.
                        returnMessage = TranslateMessage(0, "pedidos encontrados", null, pedido)
                    }
                    else {
                        returnMessage = TranslateMessage(jsonObject.getInt("codigo"), jsonObject.getString("mensagem"))

                        if (jsonObject.has("mensagemdesenvolvedor")) {
                            returnMessage.mensagemDesenvolvedor = jsonObject.getString("mensagemdesenvolvedor")
                        }
                    }

                }
                catch (je : JSONException) {
                    returnMessage = TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), je.message)
                }
                catch (pe : ParseException) {
                    returnMessage = TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), pe.message)
                }
            }
            else {
                returnMessage = TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet))
            }

            return returnMessage
        }

        /**
         * Recupera um pedido de um cliente
         */
        fun getPedidoCliente(context: Context, idUsuario : Int, idPedido : String) : TranslateMessage {
            val webServiceFactory = WebServiceFactory()
            var returnMessage : TranslateMessage

            if (webServiceFactory.isInternetDisponivel(context)) {
                try {

                    // The customer-side lookup uses the getRawUrl base with the ws_pedido_cliente
                    // resource; otherwise it sends the same parameters as getPedido.
                    val url = "${Const.getRawUrl}${context.getString(R.string.ws_pedido_cliente)}"

                    val mapParams = HashMap<String, String>()
                    mapParams["p_chave"] = context.getString(R.string.ws_chave)
                    mapParams["p_id_usuario"] = idUsuario.toString()
                    mapParams["p_pedido"] = idPedido
                    mapParams["p_udid"] = Dispositivo.getUDID(context)
                    mapParams["p_modelo"] = Dispositivo.getModelo()
                    mapParams["p_app_id"] = Dispositivo.getAppID(context)
                    mapParams["p_os"] = Dispositivo.getOS()
                    mapParams["p_versao_os"] = Dispositivo.getVersaoOS()
                    mapParams["p_versao_app"] = Dispositivo.getVersaoApp(context)

                    val resultado = webServiceFactory.postString(url, mapParams)
                    val jsonObject = JSONObject(resultado)

                    if(jsonObject.getInt("codigo") == 0) {
                        val jsonPedido = jsonObject.getJSONObject("pedido")
                        val locale = Locale("pt", "BR")
                        val dateFormat = SimpleDateFormat("dd/MM/yyyy", locale)

                        val empresa = Empresa()
                        val empresaRep = Empresa()
                        val representada = Representada()
                        val pedido = Pedido()

                        empresa.id = 1
                        empresa.cnpj = jsonPedido.getString("cnpj")
                        // The trade name is read only when 'fantasia' exists; otherwise
                        // nomeFantasia keeps the Empresa default, unlike getPedido, which always
                        // sets an empty string.
                        if (jsonPedido.has("fantasia")) {
                            empresa.nomeFantasia = jsonPedido.getString("fantasia")
                        }
                        empresa.razaoSocial = jsonPedido.getString("cliente")

                        pedido.empresa = empresa
                        pedido.id = 1
                        pedido.pedido = jsonPedido.getString("id_pedido")
                        pedido.qtdPares = jsonPedido.getInt("quantidade")
                        pedido.valorPares = BigDecimal(jsonPedido.getDouble("valor"))
                        pedido.NF = jsonPedido.getString("nf")

                        // Representative and brand fields follow the same optional, key-by-key
                        // rules as in getPedidosClientes.
                        if (jsonPedido.has("id_representante")) {
                            empresaRep.id = jsonPedido.optInt("id_representante", 0)
                        }
                        if (jsonPedido.has("nome_rep")) {
                            empresaRep.razaoSocial = jsonPedido.getString("nome_rep")
                        }
                        if (jsonPedido.has("fantasia_rep")) {
                            empresaRep.nomeFantasia = jsonPedido.getString("fantasia_rep")
                        }
                        // The representative Empresa is attached even when all three keys are
                        // absent.
                        pedido.representante = empresaRep

                        if (jsonPedido.has("id_marca")) {
                            representada.id = jsonPedido.optInt("id_marca", 0)
                        }
                        if (jsonPedido.has("marca")) {
                            representada.nome = jsonPedido.getString("marca")
                        }

                        // The Representada is attached in every case, holding defaults when
                        // neither brand key is present.
                        pedido.representada = representada

                        // Unlike data_previsao in the list call, data_emissao must be present;
                        // only an empty value is allowed and gives null.
                        if (TextUtils.isEmpty(jsonPedido.getString("data_emissao"))) {
                            pedido.dataEmissao = null
                        }
                        else {
                            val calendar = Calendar.getInstance(locale)
                            calendar.time = dateFormat.parse(jsonPedido.getString("data_emissao"))

                            pedido.dataEmissao = calendar
                        }

                        val jsonArrayEtapas = jsonPedido.getJSONArray("etapas")
                        val listEtapas = ArrayList<EtapaPedido>()

                        (0..jsonArrayEtapas.length() - 1).forEach {
                            val jsonEtapa = jsonArrayEtapas.getJSONObject(it)

                            val etapa = EtapaPedido()
                            etapa.id = it
                            etapa.concluida = jsonEtapa.getInt("concluido") == 1

                            if (TextUtils.isEmpty(jsonEtapa.getString("data"))) {
                                etapa.data = null
                            }
                            else {
                                val calendar = Calendar.getInstance(locale)
                                calendar.time = dateFormat.parse(jsonEtapa.getString("data"))

                                etapa.data = calendar
                            }

                            etapa.titulo = jsonEtapa.getString("descricao")
                            etapa.descricao = jsonEtapa.getString("extra")

                            listEtapas.add(etapa)
                        }

                        pedido.etapaPedidos = listEtapas
                        // A single done stage gives aguardando false, by the same last-entry rule
                        // as the other functions.
                        if (listEtapas.lastOrNull()?.concluida == true) {
                            pedido.aguardando = false
                        }
                        else {
                            pedido.aguardando = true
                        }

                        val jsonArrayItens = jsonPedido.getJSONArray("itens")
                        val listItens = ArrayList<PedidoItem>()

                        (0..jsonArrayItens.length() - 1).forEach {
                            val jsonItem = jsonArrayItens.getJSONObject(it)

                            val itemPedido = PedidoItem()
                            val produto = Produto()

                            val listImagem = ArrayList<String>()
                            listImagem.add(jsonItem.getString("link_imagem"))

                            produto.id = it
                            produto.imagens = listImagem
                            produto.titulo = jsonItem.getString("titulo")
                            produto.valor = BigDecimal(jsonItem.getDouble("valor_unitario"))

                            val jsonArrayGrade = jsonItem.getJSONArray("grade")
                            val listGrades = ArrayList<Grade>()

                            (0..jsonArrayGrade.length()-1).forEach {
                                val jsonGrade = jsonArrayGrade.getJSONObject(it)

                                val grade = Grade(it, it, jsonGrade.getString("numero"), jsonGrade.getInt("quantidade"))

                                listGrades.add(grade)
                            }

                            itemPedido.id = it
                            itemPedido.grade = listGrades
                            itemPedido.produto = produto
                            itemPedido.qtd = jsonItem.getInt("quantidade")
                            itemPedido.faturado = jsonItem.getInt("faturado") == 1

                            listItens.add(itemPedido)
                        }

                        pedido.itens = listItens;

                        // Success returns the single Pedido, with items, representative and brand
                        // already attached.
                        returnMessage = TranslateMessage(0, "pedidos encontrados", null, pedido)
                    }
                    else {
                        returnMessage = TranslateMessage(jsonObject.getInt("codigo"), jsonObject.getString("mensagem"))

                        if (jsonObject.has("mensagemdesenvolvedor")) {
                            returnMessage.mensagemDesenvolvedor = jsonObject.getString("mensagemdesenvolvedor")
                        }
                    }

                }
                catch (je : JSONException) {
                    returnMessage = TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), je.message)
                }
                catch (pe : ParseException) {
                    returnMessage = TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), pe.message)
                }
            }
            else {
                returnMessage = TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet))
            }

            return returnMessage
        }

        /**
         * Recupera a posicao dos pedidos conforme os filtros informados e devolve o resultado pelo callback
         */
        fun getPosicaoPedidos(context: Context,
                              page: Int = 1,
                              numeroPedido: String? = null,
                              tipoData: String = "1",
                              dataInicial: Calendar? = Calendar.getInstance(),
                              dataFinal: Calendar? = Calendar.getInstance(),
                              representadas: List<Representada>? = null,
                              prepostos: List<Empresa>? = null,
                              clientes: List<Empresa>? = null,
                              redeLojas: List<RedeLoja>? = null,
                              callback: (codigo: Int, mensagem: String, pedidos: List<Pedido>?) -> Unit) {
            // Results go to the callback, which runs on the calling thread before this function
            // returns; the list is null on any failure.
            val webServiceFactory = WebServiceFactory()

            if (webServiceFactory.isInternetDisponivel(context)) {
                try {
                    // dataInicial and dataFinal default to the current moment at call time;
                    // passing null on purpose sends empty strings for those parameters instead.
                    val url = StringBuilder(Const.getRawUrl)
                            .append(context.getString(R.string.ws_posicao_pedidos))

                    // The user id comes from the 'properties_keys' preferences rather than a
                    // parameter; when nothing is stored under Keys.USUARIO.ID_USUARIO, the request
                    // sends -1.
                    val sharedPreferences =
                            context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

                    // Ids are joined with commas: representadas with ids 3 and 7 give "3,7", while
                    // a null or empty list gives "".
                    val stringRepresentadas = representadas?.map { it.id }?.run {
                        if (isNotEmpty()) joinToString(prefix = "", separator = ",", postfix = "")
                        else ""
                    } ?: ""
                    // Prepostos and clientes are Empresa lists joined by their id, with the same
                    // empty and null handling.
                    val stringPrepostos = prepostos?.map { it.id }?.run {
                        if (isNotEmpty()) joinToString(prefix = "", separator = ",", postfix = "")
                        else ""
                    } ?: ""
                    val stringClientes = clientes?.map { it.id }?.run {
                        if (isNotEmpty()) joinToString(prefix = "", separator = ",", postfix = "")
                        else ""
                    } ?: ""
                    // Store chains are joined by codigo rather than id.
                    val stringRedeLojas = redeLojas?.map { it.codigo }?.run {
                        if (isNotEmpty()) joinToString(prefix = "", separator = ",", postfix = "")
                        else ""
                    } ?: ""

                    // hashMapOf builds the mutable map that is posted; it holds the usual key and
                    // device fields plus every filter, with absent filters sent as empty strings.
                    val params = hashMapOf(
                            "p_chave" to context.getString(R.string.ws_chave),
                            "p_id_usuario" to sharedPreferences.getInt(Keys.USUARIO.ID_USUARIO, -1).toString(),
                            "p_numero_pedido" to (numeroPedido ?: ""),
                            "p_tipo_data" to tipoData,
                            "p_data_inicial" to (with(CalendarExtensions) { dataInicial?.toSQLite() } ?: ""),
                            "p_data_final" to (with(CalendarExtensions) { dataFinal?.toSQLite() } ?: ""),
                            "p_representadas" to stringRepresentadas,
                            "p_prepostos" to stringPrepostos,
                            "p_clientes" to stringClientes,
                            "p_rede_lojas" to stringRedeLojas,
                            "p_page" to page.toString(),
                            "p_udid" to Dispositivo.getUDID(context),
                            "p_modelo" to Dispositivo.getModelo(),
                            "p_app_id" to Dispositivo.getAppID(context),
                            "p_os" to Dispositivo.getOS(),
                            "p_versao_os" to Dispositivo.getVersaoOS(),
                            "p_versao_app" to Dispositivo.getVersaoApp(context)
                    )

                    val resultado = webServiceFactory.postString(url.toString(), params)
                    val jsonObject = JSONObject(resultado)

                    // A non-zero code goes straight to the callback; only a code of 0 builds the
                    // list.
                    if(jsonObject.getInt("codigo") == 0) {
                        val jsonArrayPedidos = jsonObject.getJSONArray("pedidos")
                        val listPedidos = ArrayList<Pedido>()

                        (0 until jsonArrayPedidos.length()).forEach {
                            val jsonPedido = jsonArrayPedidos.getJSONObject(it)

                            val pedido = Pedido()
                            val empresa = Empresa()
                            // The index operator calls JSONObject.get, which throws when a key is
                            // missing, and that ends in the generic catch. A present value of the
                            // wrong type, or JSON null, fails the as? cast and falls back, so an
                            // id sent as the string "12" becomes 0.
                            empresa.id = jsonPedido["id_cliente"] as? Int ?: 0
                            empresa.cnpj = jsonPedido["cnpj"] as? String
                            empresa.razaoSocial = jsonPedido["nome_cliente"] as? String
                            empresa.nomeFantasia = ""

                            pedido.empresa = empresa
                            // Here the ids come from the server ('id_pedido', 'id_cliente') rather
                            // than from array positions as in the other list functions, and the
                            // order number is read from 'numero_pedido'.
                            pedido.id = jsonPedido["id_pedido"] as? Int ?: 0
                            pedido.pedido = jsonPedido["numero_pedido"] as? String
                            pedido.qtdPares = jsonPedido["quantidade"] as? Int ?: 0
                            pedido.valorPares = BigDecimal((jsonPedido["valor"] as? Number)?.toDouble() ?: 0.0)

                            (jsonPedido["data_emissao"] as? String)?.also {
                                pedido.dataEmissao = with(StringExtensions) { it.toCalendar("dd/MM/yyyy HH:mm:ss") }
                            }
                            (jsonPedido["data_previsao"] as? String)?.also {
                                pedido.dataPrevisao = with(StringExtensions) { it.toCalendar("dd/MM/yyyy HH:mm:ss") }
                            }
                            (jsonPedido["data_atualizacao"] as? String)?.also {
                                pedido.dataAtualizacao = with(StringExtensions) { it.toCalendar("dd/MM/yyyy HH:mm:ss") }
                            }

                            // fase_pedido is lower-cased with Locale.ROOT and then passed to
                            // getCapitalizaPalavras; when the field isn't a string, the ?. chain
                            // gives null and that null is what getCapitalizaPalavras receives.
                            pedido.fasePedido = with(StringExtensions) {
                                (jsonPedido["fase_pedido"] as? String)
                                    ?.toLowerCase(Locale.ROOT)
                                    .getCapitalizaPalavras()
                            }

                            // A representative Empresa is built for every order, falling back to
                            // id 0 and null names when the values aren't of the expected type.
                            val empresaRep = Empresa()
                            empresaRep.id = jsonPedido["id_representante"] as? Int ?: 0
                            empresaRep.razaoSocial = jsonPedido["nome_rep"] as? String
                            empresaRep.nomeFantasia = jsonPedido["fantasia_rep"]  as? String

                            pedido.representante = empresaRep

                            listPedidos.add(pedido)
                        }

                        // The success callback gets code 0, a fixed literal message and the list.
                        callback(0, "pedidos encontrados", listPedidos)
                    }
                    else {
                        // Only the server's code and message are forwarded; unlike the
                        // TranslateMessage functions, no developer text is passed on.
                        callback(jsonObject.getInt("codigo"), jsonObject.getString("mensagem"), null)
                    }

                }
                catch (exc: Exception) {
                    // Any exception, from JSON access, the helpers or the request, gives code 2, a
                    // resource message and a null list; the stack trace is printed after the
                    // callback returns.
                    callback(2, context.getString(R.string.erro_processar_info_dispositivo), null)
                    exc.printStackTrace()
                }
            }
            else {
                callback(2, context.getString(R.string.nao_ha_conexao_com_internet), null)
            }
        }

        // Downloads the electronic invoice PDF for chaveNfe into the app cache and returns the
        // result of postFile as the payload; errors return code 2.
        fun getPDFNotaFiscalEletronica(context: Context, chaveNfe: String): TranslateMessage {
            val webServiceFactory   = WebServiceFactory()
            var returnMessage: TranslateMessage

            if (webServiceFactory.isInternetDisponivel(context)) {
                try {
                    // The invoice endpoint uses the getUrl base with the ws_display_nfe resource.
                    val url = "${Const.getUrl}${context.getString(R.string.ws_display_nfe)}"
                    // These values are final before signing. p_assinatura is added afterwards, so
                    // it isn't part of its own input, and changing any value, or the order in
                    // which they are concatenated below, changes the signature.
                    val params = hashMapOf(
                             "p_chave" to context.getString(R.string.ws_chave)
                            ,"p_chave_nfe" to chaveNfe
                            ,"p_udid" to Dispositivo.getUDID(context)
                            ,"p_modelo" to Dispositivo.getModelo()
                            ,"p_app_id" to Dispositivo.getAppID(context)
                            ,"p_os" to Dispositivo.getOS()
                            ,"p_versao_os" to Dispositivo.getVersaoOS()
                            ,"p_versao_app" to Dispositivo.getVersaoApp(context))

                    // Assinatura calculada sobre os parametros acima mais a chave complementar
                    params["p_assinatura"] = CriptografiaUtils.criptografaMaoUnica(params["p_chave"] + params["p_chave_nfe"] + params["p_udid"] +
                            params["p_modelo"] + params["p_app_id"] + params["p_os"] + params["p_versao_os"] + params["p_versao_app"] +
                            context.getString(R.string.ws_chave_cp_1), "HASH_SH1")

                    // The file path is the cache directory plus <chaveNfe>.pdf, so repeated
                    // requests for the same key use the same path; a null return is treated as
                    // file not found.
                    val arquivoWeb = webServiceFactory.postFile(url, params, File(context.cacheDir, "$chaveNfe.pdf").path)

                    if (arquivoWeb != null) {
                        // The payload is whatever postFile returned, under the resultado_busca
                        // resource message.
                        returnMessage = TranslateMessage(0, context.getString(R.string.resultado_busca), null, arquivoWeb)
                    }
                    else {
                        returnMessage = TranslateMessage(2, context.getString(R.string.arquivo_nao_encontrado))
                    }
                }
                catch (exc: Exception) {
                    // Unlike the order functions, the raw exception message, which may be null, is
                    // returned instead of a resource string.
                    exc.printStackTrace()
                    returnMessage = TranslateMessage(2, exc.message)
                }
            }
            else {
                // No connection gives the same code 2 and resource text as the other functions.
                returnMessage = TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet))
            }

            return returnMessage
        }
    }
}
