/*
 * Fetches sales-dashboard figures from a remote web service and turns each JSON reply into model
 * objects wrapped in a TranslateMessage. Every function follows the same path: check connectivity,
 * build a form map of user id, period or year and device fields, POST it to Const.getRawUrl plus a
 * service path read from string resources, then parse the reply. A reply "codigo" of 0 puts a
 * single record or a list in t.obj. Any other code, any exception, or no connection sets t.codigo
 * to 2. Callers read codigo, mensagem and obj from the returned object, and no state is kept
 * between calls.
 */
package br.com.norrivel.divalentini.dao

import android.content.Context
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.WebServiceFactory
import br.com.norrivel.divalentini.helper.Const
import br.com.norrivel.divalentini.helper.Dispositivo
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.MetaDados
import br.com.norrivel.divalentini.model.dashboard.MaiorCliente
import br.com.norrivel.divalentini.model.dashboard.QuantMensal
import br.com.norrivel.divalentini.model.dashboard.VendasGerais
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import org.json.JSONObject

/**
 * Holds no instance state. All requests live in the companion, so callers invoke them as
 * DashboardDAO.getX without creating an object.
 */
class DashboardDAO {

    /**
     * Each function here builds its own TranslateMessage and WebServiceFactory, so two calls share
     * nothing inside this class.
     */
    companion object {

        /**
         * Returns one VendasGerais summary for the period between periodoMin and periodoMax. On
         * success t.obj holds it and t.codigo is never assigned, so codigo keeps whatever a new
         * TranslateMessage starts with. On failure codigo is 2 and obj stays unset, except in the
         * case noted at the mensagem line below.
         */
        fun getVendasGerais(context: Context, periodoMin: Calendar, periodoMax: Calendar): TranslateMessage {
            val t = TranslateMessage()
            // A fresh WebServiceFactory is created per call and used both for the connectivity
            // check and for the POST.
            val ws = WebServiceFactory()
            // Connectivity is checked before any preference or resource is read. When the check
            // returns false, no request is made and the method returns with the no-connection
            // text.
            if (ws.isInternetDisponivel(context)) {
                try {
                    // The logged-in user id is read from the "properties_keys" preferences file
                    // under Keys.USUARIO.ID_USUARIO.
                    val properties = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val servico = context.getString(R.string.ws_vendas_gerais)
                    val parametros = HashMap<String, String>()
                    parametros["p_chave"] = context.getString(R.string.ws_chave)
                    // If no id was saved, getInt falls back to -1 and the request is still sent
                    // with "-1" as p_id_usuario. The server's reply then decides the outcome.
                    parametros["p_id_usuario"] = properties.getInt(Keys.USUARIO.ID_USUARIO, -1).toString()
                    // formataData receives the pattern yyyy-MM-dd for both bounds: a four-digit
                    // year and a zero-padded month and day joined by hyphens, with no time fields.
                    parametros["p_periodo_max"] = StringUtils.formataData(periodoMax, "yyyy-MM-dd")
                    parametros["p_periodo_min"] = StringUtils.formataData(periodoMin, "yyyy-MM-dd")
                    // The device fields from p_udid through p_versao_app are sent with every
                    // request in this file, in the same form.
                    parametros["p_udid"] = Dispositivo.getUDID(context)
                    parametros["p_modelo"] = Dispositivo.getModelo()
                    parametros["p_app_id"] = Dispositivo.getAppID(context)
                    parametros["p_os"] = Dispositivo.getOS()
                    parametros["p_versao_os"] = Dispositivo.getVersaoOS()
                    parametros["p_versao_app"] = Dispositivo.getVersaoApp(context)
                    // p_assinatura is a fixed one-space string in all seven requests here.
                    parametros["p_assinatura"] = " "
                    // The service path from the string resource is appended to Const.getRawUrl by
                    // plain concatenation, so any separator between them has to be present in one
                    // of the two strings.
                    val resposta = ws.postString(Const.getRawUrl + servico, parametros)
                    // JSONObject throws JSONException when the reply is not a JSON object, and the
                    // catch below turns that into codigo 2.
                    val json = JSONObject(resposta)
                    // getInt throws when "codigo" is missing, so such a reply counts as a failure.
                    // org.json also accepts a numeric string here.
                    if (json.getInt("codigo") == 0) {
                        val registro = json.getJSONObject("registro")
                        val vendasGerais = VendasGerais()
                        // Each field is copied only when its key exists, so an absent key leaves
                        // the VendasGerais default. getInt converts a numeric string and truncates
                        // a fractional number; for example, 12.9 becomes 12.
                        if (registro.has("qtd_pedidos")) vendasGerais.qtdPedidos = registro.getInt("qtd_pedidos")
                        // The reply's qtd_total is stored as qtdPares.
                        if (registro.has("qtd_total")) vendasGerais.qtdPares = registro.getInt("qtd_total")
                        // prazo_medio is read as a double. The two prices are built as BigDecimal
                        // from their text, which keeps the decimal digits exactly as sent.
                        if (registro.has("prazo_medio")) vendasGerais.prazoMedio = registro.getDouble("prazo_medio")
                        // A value that BigDecimal cannot parse throws NumberFormatException. The
                        // catch then fails the whole call instead of skipping only this field.
                        if (registro.has("preco_medio_bruto")) vendasGerais.precoMedioBruto = BigDecimal(registro.getString("preco_medio_bruto"))
                        if (registro.has("preco_medio_liquido")) vendasGerais.precoMedioLiquido = BigDecimal(registro.getString("preco_medio_liquido"))
                        t.obj = vendasGerais
                    } else t.codigo = 2
                    // This runs after obj is assigned. If "mensagem" is missing, the catch sets
                    // codigo 2 while t.obj still holds the parsed summary.
                    t.mensagem = json.getString("mensagem")
                } catch (e: Exception) {
                    // printStackTrace writes the trace to standard error; the caller only sees
                    // codigo and mensagem.
                    e.printStackTrace()
                    t.codigo = 2
                    // localizedMessage is null for exceptions built without a message, so mensagem
                    // can be null on this path.
                    t.mensagem = e.localizedMessage
                }
            } else {
                // The no-connection text comes from string resources, so it follows the device
                // locale.
                t.codigo = 2
                t.mensagem = context.getString(R.string.nao_ha_conexao_com_internet)
            }
            return t
        }

        /**
         * Returns a MetaDados with target and achieved figures for the period. The request has the
         * same shape as getVendasGerais; only the service path differs.
         */
        fun getMetasDefinidasRealizadas(context: Context, periodoMin: Calendar, periodoMax: Calendar): TranslateMessage {
            val t = TranslateMessage()
            val ws = WebServiceFactory()
            if (ws.isInternetDisponivel(context)) {
                try {
                    val properties = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val servico = context.getString(R.string.ws_metas_definidas_realizadas)
                    val parametros = HashMap<String, String>()
                    parametros["p_chave"] = context.getString(R.string.ws_chave)
                    parametros["p_id_usuario"] = properties.getInt(Keys.USUARIO.ID_USUARIO, -1).toString()
                    parametros["p_periodo_max"] = StringUtils.formataData(periodoMax, "yyyy-MM-dd")
                    parametros["p_periodo_min"] = StringUtils.formataData(periodoMin, "yyyy-MM-dd")
                    parametros["p_udid"] = Dispositivo.getUDID(context)
                    parametros["p_modelo"] = Dispositivo.getModelo()
                    parametros["p_app_id"] = Dispositivo.getAppID(context)
                    parametros["p_os"] = Dispositivo.getOS()
                    parametros["p_versao_os"] = Dispositivo.getVersaoOS()
                    parametros["p_versao_app"] = Dispositivo.getVersaoApp(context)
                    parametros["p_assinatura"] = " "
                    val resposta = ws.postString(Const.getRawUrl + servico, parametros)
                    val json = JSONObject(resposta)
                    if (json.getInt("codigo") == 0) {
                        // "registro" must be a single object, not an array. getJSONObject throws
                        // if it is missing or of another type.
                        val registro = json.getJSONObject("registro")
                        val metaDados = MetaDados()
                        // The name fields use getString, which also returns a numeric value as its
                        // text.
                        if (registro.has("nome_representante")) metaDados.nome = registro.getString("nome_representante")
                        if (registro.has("apelido_representante")) metaDados.apelido = registro.getString("apelido_representante")
                        // Every numeric MetaDados field goes from the string form through
                        // BigDecimal. A value sent as a JSON number is first turned to text and
                        // then parsed; for example, 87.5 becomes BigDecimal 87.5.
                        if (registro.has("perc_meta_atingida")) metaDados.percMetaAtingida = BigDecimal(registro.getString("perc_meta_atingida"))
                        if (registro.has("perc_meta_conclusao")) metaDados.percMetaConclusao = BigDecimal(registro.getString("perc_meta_conclusao"))
                        if (registro.has("qtd_meta")) metaDados.qtdMeta = BigDecimal(registro.getString("qtd_meta"))
                        if (registro.has("qtd_meta_dia_util")) metaDados.qtdMetaDiaUtil = BigDecimal(registro.getString("qtd_meta_dia_util"))
                        if (registro.has("qtd_meta_dia_corrido")) metaDados.qtdMetaDiaCorrido = BigDecimal(registro.getString("qtd_meta_dia_corrido"))
                        if (registro.has("qtd_vendida")) metaDados.qtdVendida = BigDecimal(registro.getString("qtd_vendida"))
                        if (registro.has("qtd_vendida_dia_util")) metaDados.qtdVendidaDiaUtil = BigDecimal(registro.getString("qtd_vendida_dia_util"))
                        if (registro.has("qtd_vendida_dia_corrido")) metaDados.qtdVendidaDiaCorrido = BigDecimal(registro.getString("qtd_vendida_dia_corrido"))
                        // The day-count keys qtddiasuteis and qtddiascorrido have no underscores,
                        // unlike the others. A key spelled any other way is skipped by has() and
                        // the default stays.
                        if (registro.has("qtddiasuteis")) metaDados.qtdDiasUteis = BigDecimal(registro.getString("qtddiasuteis"))
                        if (registro.has("qtddiascorrido")) metaDados.qtdDiasCorridos = BigDecimal(registro.getString("qtddiascorrido"))
                        if (registro.has("valor_total_bruto")) metaDados.valorTotalBruto = BigDecimal(registro.getString("valor_total_bruto"))
                        if (registro.has("valor_total_liquido")) metaDados.valorTotalLiquido = BigDecimal(registro.getString("valor_total_liquido"))
                        if (registro.has("valor_medio_bruto")) metaDados.valorMedioBruto = BigDecimal(registro.getString("valor_medio_bruto"))
                        if (registro.has("valor_medio_liquido")) metaDados.valorMedioLiquido = BigDecimal(registro.getString("valor_medio_liquido"))
                        // The commission keys abbreviate realiz, fat and liq. They fill
                        // valorComissaoRealizadaFat and valorComissaoRealizadaLiq.
                        if (registro.has("valor_comissao_realiz_fat")) metaDados.valorComissaoRealizadaFat = BigDecimal(registro.getString("valor_comissao_realiz_fat"))
                        if (registro.has("valor_comissao_realiz_liq")) metaDados.valorComissaoRealizadaLiq = BigDecimal(registro.getString("valor_comissao_realiz_liq"))
                        t.obj = metaDados
                    } else t.codigo = 2
                    t.mensagem = json.getString("mensagem")
                } catch (e: Exception) {
                    e.printStackTrace()
                    t.codigo = 2
                    t.mensagem = e.localizedMessage
                }
            } else {
                t.codigo = 2
                t.mensagem = context.getString(R.string.nao_ha_conexao_com_internet)
            }
            return t
        }

        /**
         * Parses exactly the same MetaDados fields as getMetasDefinidasRealizadas but calls the
         * service named by ws_metas_definidas_realizadas_pe. A change to the field mapping has to
         * be made in both functions to keep them alike.
         */
        fun getMetasProntaEntrega(context: Context, periodoMin: Calendar, periodoMax: Calendar): TranslateMessage {
            val t = TranslateMessage()
            val ws = WebServiceFactory()
            if (ws.isInternetDisponivel(context)) {
                try {
                    val properties = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    // This resource id is the only difference from the request in
                    // getMetasDefinidasRealizadas.
                    val servico = context.getString(R.string.ws_metas_definidas_realizadas_pe)
                    val parametros = HashMap<String, String>()
                    parametros["p_chave"] = context.getString(R.string.ws_chave)
                    parametros["p_id_usuario"] = properties.getInt(Keys.USUARIO.ID_USUARIO, -1).toString()
                    parametros["p_periodo_max"] = StringUtils.formataData(periodoMax, "yyyy-MM-dd")
                    parametros["p_periodo_min"] = StringUtils.formataData(periodoMin, "yyyy-MM-dd")
                    parametros["p_udid"] = Dispositivo.getUDID(context)
                    parametros["p_modelo"] = Dispositivo.getModelo()
                    parametros["p_app_id"] = Dispositivo.getAppID(context)
                    parametros["p_os"] = Dispositivo.getOS()
                    parametros["p_versao_os"] = Dispositivo.getVersaoOS()
                    parametros["p_versao_app"] = Dispositivo.getVersaoApp(context)
                    parametros["p_assinatura"] = " "
                    val resposta = ws.postString(Const.getRawUrl + servico, parametros)
                    val json = JSONObject(resposta)
                    if (json.getInt("codigo") == 0) {
                        val registro = json.getJSONObject("registro")
                        val metaDados = MetaDados()
                        if (registro.has("nome_representante")) metaDados.nome = registro.getString("nome_representante")
                        if (registro.has("apelido_representante")) metaDados.apelido = registro.getString("apelido_representante")
                        if (registro.has("perc_meta_atingida")) metaDados.percMetaAtingida = BigDecimal(registro.getString("perc_meta_atingida"))
                        if (registro.has("perc_meta_conclusao")) metaDados.percMetaConclusao = BigDecimal(registro.getString("perc_meta_conclusao"))
                        if (registro.has("qtd_meta")) metaDados.qtdMeta = BigDecimal(registro.getString("qtd_meta"))
                        if (registro.has("qtd_meta_dia_util")) metaDados.qtdMetaDiaUtil = BigDecimal(registro.getString("qtd_meta_dia_util"))
                        if (registro.has("qtd_meta_dia_corrido")) metaDados.qtdMetaDiaCorrido = BigDecimal(registro.getString("qtd_meta_dia_corrido"))
                        if (registro.has("qtd_vendida")) metaDados.qtdVendida = BigDecimal(registro.getString("qtd_vendida"))
                        if (registro.has("qtd_vendida_dia_util")) metaDados.qtdVendidaDiaUtil = BigDecimal(registro.getString("qtd_vendida_dia_util"))
                        if (registro.has("qtd_vendida_dia_corrido")) metaDados.qtdVendidaDiaCorrido = BigDecimal(registro.getString("qtd_vendida_dia_corrido"))
                        if (registro.has("qtddiasuteis")) metaDados.qtdDiasUteis = BigDecimal(registro.getString("qtddiasuteis"))
                        if (registro.has("qtddiascorrido")) metaDados.qtdDiasCorridos = BigDecimal(registro.getString("qtddiascorrido"))
                        if (registro.has("valor_total_bruto")) metaDados.valorTotalBruto = BigDecimal(registro.getString("valor_total_bruto"))
                        if (registro.has("valor_total_liquido")) metaDados.valorTotalLiquido = BigDecimal(registro.getString("valor_total_liquido"))
                        if (registro.has("valor_medio_bruto")) metaDados.valorMedioBruto = BigDecimal(registro.getString("valor_medio_bruto"))
                        if (registro.has("valor_medio_liquido")) metaDados.valorMedioLiquido = BigDecimal(registro.getString("valor_medio_liquido"))
                        if (registro.has("valor_comissao_realiz_fat")) metaDados.valorComissaoRealizadaFat = BigDecimal(registro.getString("valor_comissao_realiz_fat"))
                        if (registro.has("valor_comissao_realiz_liq")) metaDados.valorComissaoRealizadaLiq = BigDecimal(registro.getString("valor_comissao_realiz_liq"))
                        t.obj = metaDados
                    } else t.codigo = 2
                    t.mensagem = json.getString("mensagem")
                } catch (e: Exception) {
                    e.printStackTrace()
                    t.codigo = 2
                    t.mensagem = e.localizedMessage
                }
            } else {
                t.codigo = 2
                t.mensagem = context.getString(R.string.nao_ha_conexao_com_internet)
            }
            return t
        }

        /**
         * Returns an ArrayList of QuantMensal for the given year, one entry per element of the
         * reply's "registros" array.
         */
        fun getNovosClientes(context: Context, ano: Int): TranslateMessage {
            val t = TranslateMessage()
            val ws = WebServiceFactory()
            if (ws.isInternetDisponivel(context)) {
                try {
                    val properties = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val servico = context.getString(R.string.ws_novos_clientes)
                    val parametros = HashMap<String, String>()
                    parametros["p_chave"] = context.getString(R.string.ws_chave)
                    parametros["p_id_usuario"] = properties.getInt(Keys.USUARIO.ID_USUARIO, -1).toString()
                    // Year-based requests send p_ano, as decimal text, instead of the two period
                    // bounds.
                    parametros["p_ano"] = ano.toString()
                    parametros["p_udid"] = Dispositivo.getUDID(context)
                    parametros["p_modelo"] = Dispositivo.getModelo()
                    parametros["p_app_id"] = Dispositivo.getAppID(context)
                    parametros["p_os"] = Dispositivo.getOS()
                    parametros["p_versao_os"] = Dispositivo.getVersaoOS()
                    parametros["p_versao_app"] = Dispositivo.getVersaoApp(context)
                    parametros["p_assinatura"] = " "
                    val resposta = ws.postString(Const.getRawUrl + servico, parametros)
                    val json = JSONObject(resposta)
                    if (json.getInt("codigo") == 0) {
                        // A reply with codigo 0 must carry the "registros" array. An empty array
                        // yields an empty list in obj, which is still a success.
                        val registros = json.getJSONArray("registros")
                        val meses = ArrayList<QuantMensal>()
                        // Entries keep the server's order. Nothing here sorts them, merges
                        // duplicate months or fills months the server omits.
                        for (i in 0 until registros.length()) {
                            val jsonObject = registros.getJSONObject(i)
                            val mensal = QuantMensal()
                            // mes and qtd keep the QuantMensal defaults when their keys are
                            // absent, and the entry is still added to the list.
                            if (jsonObject.has("mes")) mensal.mes = jsonObject.getInt("mes")
                            // qtd_clientes is read as a double into qtd, so an integer reply such
                            // as 14 becomes 14.0.
                            if (jsonObject.has("qtd_clientes")) mensal.qtd = jsonObject.getDouble("qtd_clientes")
                            // If any element is not an object, getJSONObject(i) throws and the
                            // whole call fails. The entries built so far are dropped, because obj
                            // is assigned only after the loop.
                            meses.add(mensal)
                        }
                        t.obj = meses
                    } else t.codigo = 2
                    t.mensagem = json.getString("mensagem")
                } catch (e: Exception) {
                    e.printStackTrace()
                    t.codigo = 2
                    t.mensagem = e.localizedMessage
                }
            } else {
                t.codigo = 2
                t.mensagem = context.getString(R.string.nao_ha_conexao_com_internet)
            }
            return t
        }

        /**
         * Same request and parsing as getNovosClientes, against the ws_clientes_atendidos service.
         * It also reads the count from qtd_clientes.
         */
        fun getClientesAtendidos(context: Context, ano: Int): TranslateMessage {
            val t = TranslateMessage()
            val ws = WebServiceFactory()
            if (ws.isInternetDisponivel(context)) {
                try {
                    val properties = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val servico = context.getString(R.string.ws_clientes_atendidos)
                    val parametros = HashMap<String, String>()
                    parametros["p_chave"] = context.getString(R.string.ws_chave)
                    parametros["p_id_usuario"] = properties.getInt(Keys.USUARIO.ID_USUARIO, -1).toString()
                    parametros["p_ano"] = ano.toString()
                    parametros["p_udid"] = Dispositivo.getUDID(context)
                    parametros["p_modelo"] = Dispositivo.getModelo()
                    parametros["p_app_id"] = Dispositivo.getAppID(context)
                    parametros["p_os"] = Dispositivo.getOS()
                    parametros["p_versao_os"] = Dispositivo.getVersaoOS()
                    parametros["p_versao_app"] = Dispositivo.getVersaoApp(context)
                    parametros["p_assinatura"] = " "
                    val resposta = ws.postString(Const.getRawUrl + servico, parametros)
                    val json = JSONObject(resposta)
                    if (json.getInt("codigo") == 0) {
                        val registros = json.getJSONArray("registros")
                        val meses = ArrayList<QuantMensal>()
                        for (i in 0 until registros.length()) {
                            val jsonObject = registros.getJSONObject(i)
                            val mensal = QuantMensal()
                            if (jsonObject.has("mes")) mensal.mes = jsonObject.getInt("mes")
                            if (jsonObject.has("qtd_clientes")) mensal.qtd = jsonObject.getDouble("qtd_clientes")
                            meses.add(mensal)
                        }
                        t.obj = meses
                    } else t.codigo = 2
                    t.mensagem = json.getString("mensagem")
                } catch (e: Exception) {
                    e.printStackTrace()
                    t.codigo = 2
                    t.mensagem = e.localizedMessage
                }
            } else {
                t.codigo = 2
                t.mensagem = context.getString(R.string.nao_ha_conexao_com_internet)
            }
            return t
        }

        /**
         * Same monthly request and list shape as the two functions above, against the
         * ws_cidades_atendidas service.
         */
        fun getCidadesAtendidas(context: Context, ano: Int): TranslateMessage {
            val t = TranslateMessage()
            val ws = WebServiceFactory()
            if (ws.isInternetDisponivel(context)) {
                try {
                    val properties = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val servico = context.getString(R.string.ws_cidades_atendidas)
                    val parametros = HashMap<String, String>()
                    parametros["p_chave"] = context.getString(R.string.ws_chave)
                    parametros["p_id_usuario"] = properties.getInt(Keys.USUARIO.ID_USUARIO, -1).toString()
                    parametros["p_ano"] = ano.toString()
                    parametros["p_udid"] = Dispositivo.getUDID(context)
                    parametros["p_modelo"] = Dispositivo.getModelo()
                    parametros["p_app_id"] = Dispositivo.getAppID(context)
                    parametros["p_os"] = Dispositivo.getOS()
                    parametros["p_versao_os"] = Dispositivo.getVersaoOS()
                    parametros["p_versao_app"] = Dispositivo.getVersaoApp(context)
                    parametros["p_assinatura"] = " "
                    val resposta = ws.postString(Const.getRawUrl + servico, parametros)
                    val json = JSONObject(resposta)
                    if (json.getInt("codigo") == 0) {
                        val registros = json.getJSONArray("registros")
                        val meses = ArrayList<QuantMensal>()
                        for (i in 0 until registros.length()) {
                            val jsonObject = registros.getJSONObject(i)
                            val mensal = QuantMensal()
                            if (jsonObject.has("mes")) mensal.mes = jsonObject.getInt("mes")
                            // This is the only monthly request whose count key is qtd_cidades
                            // instead of qtd_clientes. It still fills the same qtd field.
                            if (jsonObject.has("qtd_cidades")) mensal.qtd = jsonObject.getDouble("qtd_cidades")
                            meses.add(mensal)
                        }
                        t.obj = meses
                    } else t.codigo = 2
                    t.mensagem = json.getString("mensagem")
                } catch (e: Exception) {
                    e.printStackTrace()
                    t.codigo = 2
                    t.mensagem = e.localizedMessage
                }
            } else {
                t.codigo = 2
                t.mensagem = context.getString(R.string.nao_ha_conexao_com_internet)
            }
            return t
        }

        /**
         * Returns an ArrayList of MaiorCliente for the period, in the order the server lists them.
         * No ranking or trimming is done here.
         */
        fun getMaioresClientes(context: Context, periodoMin: Calendar, periodoMax: Calendar): TranslateMessage {
            val t = TranslateMessage()
            val ws = WebServiceFactory()
            if (ws.isInternetDisponivel(context)) {
                try {
                    val properties = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val servico = context.getString(R.string.ws_maiores_clientes)
                    val parametros = HashMap<String, String>()
                    parametros["p_chave"] = context.getString(R.string.ws_chave)
                    parametros["p_id_usuario"] = properties.getInt(Keys.USUARIO.ID_USUARIO, -1).toString()
                    parametros["p_periodo_max"] = StringUtils.formataData(periodoMax, "yyyy-MM-dd")
                    parametros["p_periodo_min"] = StringUtils.formataData(periodoMin, "yyyy-MM-dd")
                    parametros["p_udid"] = Dispositivo.getUDID(context)
                    parametros["p_modelo"] = Dispositivo.getModelo()
                    parametros["p_app_id"] = Dispositivo.getAppID(context)
                    parametros["p_os"] = Dispositivo.getOS()
                    parametros["p_versao_os"] = Dispositivo.getVersaoOS()
                    parametros["p_versao_app"] = Dispositivo.getVersaoApp(context)
                    parametros["p_assinatura"] = " "
                    val resposta = ws.postString(Const.getRawUrl + servico, parametros)
                    val json = JSONObject(resposta)
                    if (json.getInt("codigo") == 0) {
                        val registros = json.getJSONArray("registros")
                        val maiores = ArrayList<MaiorCliente>()
                        for (i in 0 until registros.length()) {
                            val jsonObject = registros.getJSONObject(i)
                            val cliente = MaiorCliente()
                            // codigo_erp is read with getInt, so a non-numeric code throws and
                            // fails the whole call. A missing key leaves the default.
                            if (jsonObject.has("codigo_erp")) cliente.codigoErp = jsonObject.getInt("codigo_erp")
                            // nome_fantasia and razao_social fill fantasia and razaoSocial as
                            // text.
                            if (jsonObject.has("nome_fantasia")) cliente.fantasia = jsonObject.getString("nome_fantasia")
                            if (jsonObject.has("razao_social")) cliente.razaoSocial = jsonObject.getString("razao_social")
                            // Here qtd_total fills qtdTotal, while the same key fills qtdPares in
                            // getVendasGerais.
                            if (jsonObject.has("qtd_total")) cliente.qtdTotal = jsonObject.getInt("qtd_total")
                            maiores.add(cliente)
                        }
                        // obj is set only after every element is parsed. Only a missing mensagem
                        // on the next line can leave a full list beside codigo 2.
                        t.obj = maiores
                    } else t.codigo = 2
                    t.mensagem = json.getString("mensagem")
                } catch (e: Exception) {
                    e.printStackTrace()
                    t.codigo = 2
                    t.mensagem = e.localizedMessage
                }
            } else {
                t.codigo = 2
                t.mensagem = context.getString(R.string.nao_ha_conexao_com_internet)
            }
            // The returned object is never null. Exactly one of the three paths above (parsed
            // reply, caught exception, or no connection) has filled its fields.
            return t
        }

    }

}
