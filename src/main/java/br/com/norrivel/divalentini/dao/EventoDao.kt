/*
 * Talks to a remote web service about agenda events: it lists events for a period, fetches one
 * event and sends one event back. Every function first checks connectivity, then reads the stored
 * user id from the "properties_keys" preferences. It builds a form map holding the service key,
 * the user id, its own arguments and the same six device fields, posts it and parses the JSON
 * reply. The reply's "codigo" and "mensagem" are passed on to the caller. The two list functions
 * report through a callback invoked on the calling thread before they return. The other two return
 * a TranslateMessage, and every failure path reports code 2.
 */
package br.com.norrivel.divalentini.dao

import android.content.Context
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.activities.ActivityAgenda
import br.com.norrivel.divalentini.factory.WebServiceFactory
import br.com.norrivel.divalentini.helper.Const
import br.com.norrivel.divalentini.helper.Dispositivo
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Empresa
import br.com.norrivel.divalentini.model.Evento
import br.com.norrivel.divalentini.model.PlanejamentoVenda
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import org.json.JSONObject

/**
 * Holds no state of its own, so callers use the companion functions directly, as in
 * EventoDao.getEventos(...).
 */
class EventoDao {

    companion object {

        /**
         * Lists the events for the period and reference date, then calls callback(codigo,
         * mensagem, list). A parsed reply gives a list, possibly empty, and any failure gives code
         * 2 and a null list. The JSON-to-Evento mapping here is repeated in getEventosPessoa, so a
         * change to the reply layout must be made in both.
         */
        fun getEventos(context: Context, periodo: ActivityAgenda.TabAgendaSelecionada, data: Calendar, callback: (Int, String, List<Evento>?) -> Unit){

            val webservicefactory = WebServiceFactory()
            if (webservicefactory.isInternetDisponivel(context)) {
                try {

                    // If no user id was stored, getInt yields -1 and the request is sent with
                    // p_id_usuario "-1".
                    val mPrefs = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val endereco = Const.getRawUrl + context.getString(R.string.ws_eventos)
                    // One formatter both writes p_data and parses each "data_evento", so server
                    // dates must use this exact day/month/year pattern with seconds. A date that
                    // does not match throws ParseException, and the catch below then discards the
                    // whole list.
                    val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale("pt", "BR"))
                    val user = mPrefs.getInt(Keys.USUARIO.ID_USUARIO, -1)

                    var p_per = 0
                    // Semana maps to "1" and Mes maps to "2". Any other tab falls to the else
                    // branch and sends "0".
                    when (periodo) {
                        ActivityAgenda.TabAgendaSelecionada.Semana -> p_per = 1
                        ActivityAgenda.TabAgendaSelecionada.Mes -> p_per = 2
                        else -> p_per = 0
                    }
                    val parametros = HashMap<String, String>()
                    parametros["p_chave"] = context.getString(R.string.ws_chave)
                    parametros["p_id_usuario"] = user.toString()
                    // Only the wall-clock value in the device's default time zone is sent, for
                    // example "dd/MM/yyyy HH:mm:ss" filled with the Calendar's day and time. No
                    // zone or milliseconds are sent.
                    parametros["p_data"] = sdf.format(data.time)
                    parametros["p_periodo"] = p_per.toString()
                    parametros["p_udid"] = Dispositivo.getUDID(context)
                    parametros["p_modelo"] = Dispositivo.getModelo()
                    parametros["p_app_id"] = Dispositivo.getAppID(context)
                    parametros["p_os"] = Dispositivo.getOS()
                    parametros["p_versao_os"] = Dispositivo.getVersaoOS()
                    parametros["p_versao_app"] = Dispositivo.getVersaoApp(context)

                    // postString blocks until it returns the reply body, and JSONObject throws on
                    // anything that is not a JSON object. Both kinds of failure land in the catch.
                    val dados = webservicefactory.postString(endereco, parametros)
                    val json = JSONObject(dados)
                    val eventos = ArrayList<Evento>()
                    // A reply without "eventos" is still a success, giving an empty list plus the
                    // server's codigo and mensagem.
                    if (json.has("eventos")) {
                        val jsonEventos = json.getJSONArray("eventos")
                        if (jsonEventos.length() > 0) {
                            // The range is inclusive, so 0..length-1 visits every index once; with
                            // 3 entries it visits 0, 1 and 2.
                            for (posicao in 0..jsonEventos.length()-1) {
                                val jsonEvento = jsonEventos.getJSONObject(posicao)
                                // This local shadows the method's `data` parameter, so inside the
                                // loop `data` is the event's own date, not the requested reference
                                // date.
                                val data = Calendar.getInstance()
                                data.time = sdf.parse(jsonEvento.getString("data_evento"))
                                val empresa = Empresa()
                                // "id_pessoa" and "id_evento" are read without a has() check, so
                                // one entry missing either key makes getInt throw and fails the
                                // whole call. The other text fields are simply left unset when
                                // absent.
                                empresa.id = jsonEvento.getInt("id_pessoa")
                                if(jsonEvento.has("razao_social")) empresa.razaoSocial = jsonEvento.getString("razao_social")
                                if(jsonEvento.has("fantasia")) empresa.nomeFantasia = jsonEvento.getString("fantasia")
                                if(jsonEvento.has("cnpj")) empresa.cnpj = jsonEvento.getString("cnpj")
                                val evento = Evento()
                                evento.idEvento = jsonEvento.getInt("id_evento")
                                evento.dataEvento = data
                                evento.empresa = empresa
                                if(jsonEvento.has("descricao")) evento.descricao = jsonEvento.getString("descricao")
                                if(jsonEvento.has("status")) evento.status = jsonEvento.getString("status")
                                if(jsonEvento.has("tipo")) evento.tipo = jsonEvento.getString("tipo")
                                if (jsonEvento.has("planejamento_venda"))
                                {
                                    val jsonPlanejamento = jsonEvento.getJSONObject("planejamento_venda")
                                    val planejamentoVenda = PlanejamentoVenda()
                                    // The numeric plan fields are read as strings and converted
                                    // with toIntOrNull, so a bad value becomes null instead of
                                    // failing. For example "12" becomes 12, while "abc" or "1.5"
                                    // becomes null.
                                    planejamentoVenda.id = if (jsonPlanejamento.has("codigo")) jsonPlanejamento.getString("codigo").toIntOrNull() else null
                                    planejamentoVenda.idRepresentante = if (jsonPlanejamento.has("codigo_representante")) jsonPlanejamento.getString("codigo_representante").toIntOrNull() else null
                                    planejamentoVenda.idCliente = if (jsonPlanejamento.has("codigo_cliente")) jsonPlanejamento.getString("codigo_cliente").toIntOrNull() else null
                                    planejamentoVenda.idRepresentada = if (jsonPlanejamento.has("codigo_representada")) jsonPlanejamento.getString("codigo_representada").toIntOrNull() else null
                                    planejamentoVenda.quantPrevista = if (jsonPlanejamento.has("quant_prevista")) jsonPlanejamento.getString("quant_prevista").toIntOrNull() else null
                                    planejamentoVenda.quantRealizada = if (jsonPlanejamento.has("quant_realizada")) jsonPlanejamento.getString("quant_realizada").toIntOrNull() else null
                                    planejamentoVenda.motivo = if (jsonPlanejamento.has("motivo")) jsonPlanejamento.getString("motivo") else null
                                    planejamentoVenda.cliente = if (jsonPlanejamento.has("razao_cliente")) jsonPlanejamento.getString("razao_cliente") else null
                                    planejamentoVenda.enderecoCliente = if (jsonPlanejamento.has("endereco_cliente")) jsonPlanejamento.getString("endereco_cliente") else null
                                    planejamentoVenda.bairroCliente = if (jsonPlanejamento.has("bairro_cliente")) jsonPlanejamento.getString("bairro_cliente") else null
                                    planejamentoVenda.cidadeCliente = if (jsonPlanejamento.has("cidade_cliente")) jsonPlanejamento.getString("cidade_cliente") else null
                                    planejamentoVenda.estadoCliente = if (jsonPlanejamento.has("estado_cliente")) jsonPlanejamento.getString("estado_cliente") else null
                                    evento.planejamentoVenda = planejamentoVenda
                                }
                                eventos.add(evento)
                            }
                        }
                    }
                    // The list is only handed over if "codigo" and "mensagem" are both present; if
                    // either is missing, the catch reports code 2 with a null list.
                    callback(json.getInt("codigo"), json.getString("mensagem"), eventos)
                    return
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Code 2 doubles as the failure code for both exceptions and missing
                    // connectivity, so callers cannot tell the two apart by code alone.
                    callback(2, e.localizedMessage, null)
                    return
                }
            } else {
                // No request is made here, and the user sees the localized no-connection text.
                callback(2, context.getString(R.string.nao_ha_conexao_com_internet), null)
                return
            }
        }

        /**
         * Works like getEventos but posts to the ws_eventos_pessoa endpoint with the extra
         * p_id_pessoa argument. Its parsing and callback contract are the same.
         */
        fun getEventosPessoa(idPessoa: Int, context: Context, periodo: ActivityAgenda.TabAgendaSelecionada, data: Calendar, callback: (Int, String, List<Evento>?) -> Unit){

            val webservicefactory = WebServiceFactory()
            if (webservicefactory.isInternetDisponivel(context)) {
                try {

                    val mPrefs = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val endereco = Const.getRawUrl + context.getString(R.string.ws_eventos_pessoa)
                    val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale("pt", "BR"))
                    val user = mPrefs.getInt(Keys.USUARIO.ID_USUARIO, -1)

                    var p_per = 0
                    when (periodo) {
                        ActivityAgenda.TabAgendaSelecionada.Semana -> p_per = 1
                        ActivityAgenda.TabAgendaSelecionada.Mes -> p_per = 2
                        else -> p_per = 0
                    }
                    val parametros = HashMap<String, String>()
                    parametros["p_chave"] = context.getString(R.string.ws_chave)
                    parametros["p_id_usuario"] = user.toString()
                    // This is the only parameter that differs from getEventos.
                    parametros["p_id_pessoa"] = idPessoa.toString()
                    parametros["p_data"] = sdf.format(data.time)
                    parametros["p_periodo"] = p_per.toString()
                    parametros["p_udid"] = Dispositivo.getUDID(context)
                    parametros["p_modelo"] = Dispositivo.getModelo()
                    parametros["p_app_id"] = Dispositivo.getAppID(context)
                    parametros["p_os"] = Dispositivo.getOS()
                    parametros["p_versao_os"] = Dispositivo.getVersaoOS()
                    parametros["p_versao_app"] = Dispositivo.getVersaoApp(context)

                    val dados = webservicefactory.postString(endereco, parametros)
                    val json = JSONObject(dados)
                    val eventos = ArrayList<Evento>()
                    if (json.has("eventos")) {
                        val jsonEventos = json.getJSONArray("eventos")
                        if (jsonEventos.length() > 0) {
                            for (posicao in 0..jsonEventos.length()-1) {
                                val jsonEvento = jsonEventos.getJSONObject(posicao)
                                val data = Calendar.getInstance()
                                data.time = sdf.parse(jsonEvento.getString("data_evento"))
                                val empresa = Empresa()
                                empresa.id = jsonEvento.getInt("id_pessoa")
                                if(jsonEvento.has("razao_social")) empresa.razaoSocial = jsonEvento.getString("razao_social")
                                if(jsonEvento.has("fantasia")) empresa.nomeFantasia = jsonEvento.getString("fantasia")
                                if(jsonEvento.has("cnpj")) empresa.cnpj = jsonEvento.getString("cnpj")
                                val evento = Evento()
                                evento.idEvento = jsonEvento.getInt("id_evento")
                                evento.dataEvento = data
                                evento.empresa = empresa
                                if(jsonEvento.has("descricao")) evento.descricao = jsonEvento.getString("descricao")
                                if(jsonEvento.has("status")) evento.status = jsonEvento.getString("status")
                                if(jsonEvento.has("tipo")) evento.tipo = jsonEvento.getString("tipo")
                                if (jsonEvento.has("planejamento_venda"))
                                {
                                    val jsonPlanejamento = jsonEvento.getJSONObject("planejamento_venda")
                                    val planejamentoVenda = PlanejamentoVenda()
                                    planejamentoVenda.id = if (jsonPlanejamento.has("codigo")) jsonPlanejamento.getString("codigo").toIntOrNull() else null
                                    planejamentoVenda.idRepresentante = if (jsonPlanejamento.has("codigo_representante")) jsonPlanejamento.getString("codigo_representante").toIntOrNull() else null
                                    planejamentoVenda.idCliente = if (jsonPlanejamento.has("codigo_cliente")) jsonPlanejamento.getString("codigo_cliente").toIntOrNull() else null
                                    planejamentoVenda.idRepresentada = if (jsonPlanejamento.has("codigo_representada")) jsonPlanejamento.getString("codigo_representada").toIntOrNull() else null
                                    planejamentoVenda.quantPrevista = if (jsonPlanejamento.has("quant_prevista")) jsonPlanejamento.getString("quant_prevista").toIntOrNull() else null
                                    planejamentoVenda.quantRealizada = if (jsonPlanejamento.has("quant_realizada")) jsonPlanejamento.getString("quant_realizada").toIntOrNull() else null
                                    planejamentoVenda.motivo = if (jsonPlanejamento.has("motivo")) jsonPlanejamento.getString("motivo") else null
                                    planejamentoVenda.cliente = if (jsonPlanejamento.has("razao_cliente")) jsonPlanejamento.getString("razao_cliente") else null
                                    planejamentoVenda.enderecoCliente = if (jsonPlanejamento.has("endereco_cliente")) jsonPlanejamento.getString("endereco_cliente") else null
                                    planejamentoVenda.bairroCliente = if (jsonPlanejamento.has("bairro_cliente")) jsonPlanejamento.getString("bairro_cliente") else null
                                    planejamentoVenda.cidadeCliente = if (jsonPlanejamento.has("cidade_cliente")) jsonPlanejamento.getString("cidade_cliente") else null
                                    planejamentoVenda.estadoCliente = if (jsonPlanejamento.has("estado_cliente")) jsonPlanejamento.getString("estado_cliente") else null
                                    evento.planejamentoVenda = planejamentoVenda
                                }
                                eventos.add(evento)
                            }
                        }
                    }
                    callback(json.getInt("codigo"), json.getString("mensagem"), eventos)
                    return
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback(2, e.localizedMessage, null)
                    return
                }
            } else {
                callback(2, context.getString(R.string.nao_ha_conexao_com_internet), null)
                return
            }

        }

        /**
         * Fetches a single event synchronously and returns it inside a TranslateMessage. It uses
         * Const.getUrl, whereas the list functions use Const.getRawUrl. It fills fewer fields than
         * the list parsing: it does not read "tipo" or "planejamento_venda".
         */
        fun getEvento(context: Context, idEvento: Int): TranslateMessage {
            val webservicefactory = WebServiceFactory()
            if (webservicefactory.isInternetDisponivel(context)) {
                try {

                    val mPrefs = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val endereco = Const.getUrl + context.getString(R.string.ws_busca_evento)
                    val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale("pt", "BR"))
                    val user = mPrefs.getInt(Keys.USUARIO.ID_USUARIO, -1)

                    val parametros = HashMap<String, String>()
                    parametros["p_chave"] = context.getString(R.string.ws_chave)
                    parametros["p_id_usuario"] = user.toString()
                    parametros["p_id_evento"] = idEvento.toString()
                    parametros["p_udid"] = Dispositivo.getUDID(context)
                    parametros["p_modelo"] = Dispositivo.getModelo()
                    parametros["p_app_id"] = Dispositivo.getAppID(context)
                    parametros["p_os"] = Dispositivo.getOS()
                    parametros["p_versao_os"] = Dispositivo.getVersaoOS()
                    parametros["p_versao_app"] = Dispositivo.getVersaoApp(context)

                    val dados = webservicefactory.postString(endereco, parametros)
                    val json = JSONObject(dados)
                    val evento = Evento()
                    // Without an "evento" key, the result still carries a blank Evento, never
                    // null, alongside the server's code.
                    if (json.has("evento")) {
                        val jsonEvento = json.getJSONObject("evento")
                        val data = Calendar.getInstance()
                        data.time = sdf.parse(jsonEvento.getString("data_evento"))
                        val empresa = Empresa()
                        empresa.id = jsonEvento.getInt("id_pessoa")
                        if(jsonEvento.has("razao_social")) empresa.razaoSocial = jsonEvento.getString("razao_social")
                        if(jsonEvento.has("fantasia")) empresa.nomeFantasia = jsonEvento.getString("fantasia")
                        if(jsonEvento.has("cnpj")) empresa.cnpj = jsonEvento.getString("cnpj")
                        evento.idEvento = jsonEvento.getInt("id_evento")
                        evento.dataEvento = data
                        evento.empresa = empresa
                        if(jsonEvento.has("descricao")) evento.descricao = jsonEvento.getString("descricao")
                        if(jsonEvento.has("status")) evento.status = jsonEvento.getString("status")
                    }
                    // The third argument is null and the event travels in the fourth; failure
                    // results use the two-argument form and carry no event.
                    return TranslateMessage(json.getInt("codigo"), json.getString("mensagem"), null, evento)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return TranslateMessage(2, e.localizedMessage)
                }
            } else {
                return TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet))
            }
        }

        /**
         * Serializes the event into one JSON string, sent as p_json_evento, and returns the
         * server's code and message. It carries no event data back.
         */
        fun enviaEvento(context: Context, evento: Evento): TranslateMessage {
            val webservicefactory = WebServiceFactory()
            if (webservicefactory.isInternetDisponivel(context)) {
                try {

                    val mPrefs = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val endereco = Const.getUrl + context.getString(R.string.ws_envia_evento)
                    // This pattern has no seconds, so any seconds in dataEvento are dropped on
                    // send, while the read functions expect seconds.
                    val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR"))
                    val user = mPrefs.getInt(Keys.USUARIO.ID_USUARIO, -1)

                    val jsonEvento = JSONObject()
                    // Ids are sent as strings. If empresa is null, evento.empresa?.id.toString()
                    // produces the literal text "null" instead of failing.
                    jsonEvento.put("id_evento", evento.idEvento.toString())
                    jsonEvento.put("id_pessoa", evento.empresa?.id.toString())
                    // JSONObject.put with a null value removes the key, so a null descricao or
                    // status is left out of the payload rather than sent as null.
                    jsonEvento.put("descricao", evento.descricao)
                    // A null dataEvento reaches format as null, which throws; the catch then
                    // returns code 2.
                    jsonEvento.put("data_evento", sdf.format(evento.dataEvento?.time))
                    jsonEvento.put("status", evento.status)

                    val parametros = HashMap<String, String>()
                    parametros["p_chave"] = context.getString(R.string.ws_chave)
                    parametros["p_id_usuario"] = user.toString()
                    parametros["p_json_evento"] = jsonEvento.toString()
                    parametros["p_udid"] = Dispositivo.getUDID(context)
                    parametros["p_modelo"] = Dispositivo.getModelo()
                    parametros["p_app_id"] = Dispositivo.getAppID(context)
                    parametros["p_os"] = Dispositivo.getOS()
                    parametros["p_versao_os"] = Dispositivo.getVersaoOS()
                    parametros["p_versao_app"] = Dispositivo.getVersaoApp(context)

                    val dados = webservicefactory.postString(endereco, parametros)
                    val json = JSONObject(dados)
                    // Only "codigo" and "mensagem" are read from the reply, and a missing one
                    // throws into the catch, giving code 2.
                    return TranslateMessage(json.getInt("codigo"), json.getString("mensagem"))
                } catch (e: Exception) {
                    e.printStackTrace()
                    return TranslateMessage(2, e.localizedMessage)
                }
            } else {
                return TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet))
            }
        }
    }

}
