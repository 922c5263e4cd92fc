/*
 * Fetches and saves people-related data on the company's web service: the sales ranking, prospect
 * records, CRM contact lists and user details, sales and no-sales summaries, and represented
 * companies or their agents. There is also one lookup of company data by CNPJ on an outside
 * service. Each public method first checks connectivity through WebServiceFactory, then builds a
 * map of form parameters. The map holds the service key, the logged-in user id read from the
 * "properties_keys" preferences and the device fields from Dispositivo, and is POSTed. The JSON
 * reply is parsed into model objects. Results come back as a TranslateMessage whose codigo is 0 on
 * success and 2 on failure, except where a method passes the server's own code through. The last
 * two methods report through an onResponse callback instead. Nothing is kept between calls, so the
 * methods can be called in any order.
 */
package br.com.norrivel.divalentini.dao

import android.content.Context
import android.net.Uri
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.extensions.StringExtensions
import br.com.norrivel.divalentini.factory.WebServiceFactory
import br.com.norrivel.divalentini.helper.Const
import br.com.norrivel.divalentini.helper.DateUtils
import br.com.norrivel.divalentini.helper.Dispositivo
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Cidade
import br.com.norrivel.divalentini.model.Contato
import br.com.norrivel.divalentini.model.Empresa
import br.com.norrivel.divalentini.model.ObjetoSemVenda
import br.com.norrivel.divalentini.model.ObjetoVenda
import br.com.norrivel.divalentini.model.Perfil
import br.com.norrivel.divalentini.model.Pessoa
import br.com.norrivel.divalentini.model.Representada
import br.com.norrivel.divalentini.model.Usuario
import java.io.PrintWriter
import java.io.Serializable
import java.io.StringWriter
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no instance state; all of its behaviour lives in the companion object, so callers use
 * PessoaDao.method(...) without creating an instance.
 */
class PessoaDao {

    /**
     * Each function here creates its own WebServiceFactory and parameter map per call, so
     * concurrent calls share nothing but the read-only preferences and resources.
     */
    companion object {

        /**
         * Loads the sales ranking for a date range, goal type, representative type and represented
         * company. The TranslateMessage carries the server's codigo and mensagem and three extra
         * objects in fixed positions: the ranked Pessoa list, the winner Pessoa, and the
         * Representada list for the filter combo. A position stays null when its key is missing
         * from the reply. With no connection, or on any exception, it returns code 2 and a message
         * instead.
         */
        fun getRankingVendas(context: Context, dtInicio: Calendar, dtFim: Calendar, tipoMeta: String, tipoRepresentante: String, idRepresentada: Int): TranslateMessage {
            val ws = WebServiceFactory()

            // Without connectivity, no request is attempted and the method goes straight to the
            // code-2 "no internet" message at the bottom.
            if (ws.isInternetDisponivel(context)) {
                try {
                    // The user id below is read from this private preferences file; when no user
                    // has been stored, getInt falls back to -1 and the request goes out with
                    // p_id_usuario "-1".
                    val prefs = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val url = "${Const.getUrl}${context.getString(R.string.ws_busca_ranking)}"
                    // Both range ends are sent as day/month/year with a 24-hour time down to
                    // seconds, formatted in the pt-BR locale, so the time of day in dtInicio and
                    // dtFim reaches the server unchanged.
                    val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale("pt", "BR"))

                    val params = HashMap<String, String>()

                    // The service key read here is also reused below as p_chave when building
                    // fallback avatar URLs, which is why it is read back from params rather than
                    // from resources again.
                    params.put("p_chave", context.getString(R.string.ws_chave))
                    params.put("p_id_usuario", prefs.getInt(Keys.USUARIO.ID_USUARIO, -1).toString())
                    params.put("p_data_inicio", sdf.format(dtInicio.time))
                    params.put("p_data_fim", sdf.format(dtFim.time))
                    params.put("p_tipo_meta", tipoMeta)
                    params.put("p_tipo_representante", tipoRepresentante)
                    params.put("p_id_representada", idRepresentada.toString())

                    //parâmetros do dispositivo
                    params.put("p_udid", Dispositivo.getUDID(context))
                    params.put("p_modelo", Dispositivo.getModelo())
                    params.put("p_app_id", Dispositivo.getAppID(context))
                    params.put("p_os", Dispositivo.getOS())
                    params.put("p_versao_os", Dispositivo.getVersaoOS())
                    params.put("p_versao_app", Dispositivo.getVersaoApp(context))

                    // The call blocks until the server answers; a network or HTTP failure surfaces
                    // as an exception handled by the catch at the end of the method.
                    val result = ws.postString(url, params)

                    // A reply that is not a JSON object makes this constructor throw
                    // JSONException, which ends up as code 2 carrying the exception's message.
                    val jsonObjeto = JSONObject(result)

                    val lstListaMelhoresRepresentantes = ArrayList<Pessoa>()
                    val lstRepresentadasRepresentante = ArrayList<Representada>()

                    var objRanking: Pessoa?

                    val lstObject = arrayOfNulls<Any>(3)

                    //representantes
                    if (jsonObjeto.has("dados")) {

                        val lstMelhores = jsonObjeto.getJSONArray("dados")

                        var jsonObject: JSONObject

                        if (lstMelhores.length() > 0) {
                            // When the array is empty the guard above skips the loop, but slot 0
                            // is still set to an empty list, so an empty "dados" and a missing
                            // "dados" reach the caller differently (empty list versus null).
                            for (i in 0..(lstMelhores.length() - 1)) {
                                jsonObject = lstMelhores.getJSONObject(i)

                                objRanking = Pessoa()

                                if (jsonObject.has("id")) objRanking.id = jsonObject.getInt("id")
                                if (jsonObject.has("nome")) objRanking.nome = jsonObject.getString("nome")
                                if (jsonObject.has("avatar")) objRanking.avatar = jsonObject.getString("avatar")
                                // Only the exact string "1" marks the current user's row; "0",
                                // "true" or any other value gives false.
                                if (jsonObject.has("atual")) objRanking.atual = jsonObject.getString("atual") == "1"
                                // The percentage is parsed with the BigDecimal string constructor,
                                // so "87.5" becomes 87.5 exactly. A non-numeric value such as ""
                                // throws NumberFormatException and the whole call returns code 2.
                                if (jsonObject.has("perc")) objRanking.porcentagem = BigDecimal(jsonObject.getString("perc"))

                                // The elvis operator turns a missing avatar into "" so the
                                // emptiness check below covers both null and blank values.
                                val url = objRanking.avatar ?: ""
                                //caso venha null
                                if (url.isEmpty()) {
                                    //montando a uri do ws
                                    val builder = Uri.parse("${Const.getUrl}${context.getString(R.string.ws_display_imagem_rep)}").buildUpon()
                                    builder.appendQueryParameter("p_chave", params["p_chave"])
                                    builder.appendQueryParameter("p_id_rep", objRanking.id.toString())
                                    objRanking.avatar = builder.build().toString()
                                }

                                lstListaMelhoresRepresentantes.add(objRanking)
                            }
                        }

                        lstObject[0] = lstListaMelhoresRepresentantes
                    }

                    //vencedor
                    if (jsonObjeto.has("venc")) {

                        // Unlike the ranking list, the winner is a single JSON object, parsed with
                        // the same field rules and avatar fallback as each ranking entry.
                        val jsonObject = jsonObjeto.getJSONObject("venc")

                        objRanking = Pessoa()

                        if (jsonObject.has("id")) objRanking.id = jsonObject.getInt("id")
                        if (jsonObject.has("nome")) objRanking.nome = jsonObject.getString("nome")
                        if (jsonObject.has("avatar")) objRanking.avatar = jsonObject.getString("avatar")
                        if (jsonObject.has("atual")) objRanking.atual = jsonObject.getString("atual") == "1"
                        if (jsonObject.has("perc")) objRanking.porcentagem = BigDecimal(jsonObject.getString("perc"))

                        val url = objRanking.avatar ?: ""
                        //caso venha null
                        if (url.isEmpty()) {
                            //montando a uri do ws
                            val builder = Uri.parse("${Const.getUrl}${context.getString(R.string.ws_display_imagem_rep)}").buildUpon()
                            builder.appendQueryParameter("p_chave", params["p_chave"])
                            builder.appendQueryParameter("p_id_rep", objRanking.id.toString())
                            objRanking.avatar = builder.build().toString()
                        }

                        lstObject[1] = objRanking
                    }

                    //combo representadas
                    if (jsonObjeto.has("representadas")) {

                        // Each represented company only needs id and nome for the combo; missing
                        // keys leave the Representada defaults in place.
                        val lstRepresentadas = jsonObjeto.getJSONArray("representadas")

                        var jsonObjectRR: JSONObject
                        var objRR: Representada?

                        if (lstRepresentadas.length() > 0) {
                            for (i in 0..(lstRepresentadas.length() - 1)) {
                                jsonObjectRR = lstRepresentadas.getJSONObject(i)

                                objRR = Representada()

                                if (jsonObjectRR.has("id")) objRR.id = jsonObjectRR.getInt("id")
                                if (jsonObjectRR.has("nome")) objRR.nome = jsonObjectRR.getString("nome")

                                lstRepresentadasRepresentante.add(objRR)
                            }
                        }

                        lstObject[2] = lstRepresentadasRepresentante
                    }

                    // getInt and getString here throw when "codigo" or "mensagem" is absent,
                    // turning an otherwise parsed reply into code 2. The server's codigo is passed
                    // through unchanged rather than collapsed to 0 or 2.
                    return TranslateMessage(
                            jsonObjeto.getInt("codigo"),
                            jsonObjeto.getString("mensagem"),
                            null,
                            *lstObject)

                } catch (e: Exception) {
                    // Any exception during the request or parsing lands here; the caller receives
                    // code 2 and only the exception's localized message, which may be null.
                    e.printStackTrace()
                    return TranslateMessage(2, e.localizedMessage)
                }

            } else {
                return TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet))
            }
        }

        /**
         * Creates or updates a prospect on the server from the form fields and returns code 0 or 2
         * with the server's message. The caller's idPessoa goes to the server as p_id_pessoa
         * alongside the form fields.
         */
        fun salvaProspecto(
                context: Context,
                cpfCnpj: String?,
                nomeRazao: String?,
                apelido: String?,
                telefone: String?,
                email: String?,
                instagram: String?,
                cep: String?,
                id_cidade: String?,
                endereco: String?,
                bairro: String?,
                numero: String?,
                complemento: String?,
                idPessoa: Int
        ): TranslateMessage {
            // One TranslateMessage is filled in along whichever path runs and returned at the end,
            // so every branch must set both codigo and mensagem.
            val t = TranslateMessage()
            val ws = WebServiceFactory()

            if (ws.isInternetDisponivel(context)) {
                try {
                    val prefs = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val url = "${Const.getUrl}${context.getString(R.string.ws_salva_prospecto)}"

                    val params = HashMap<String, String>()
                    params.put("p_chave", context.getString(R.string.ws_chave))
                    params.put("p_id_usuario", prefs.getInt(Keys.USUARIO.ID_USUARIO, -1).toString())

                    // A field is sent as given unless StringUtils.isEmpty reports it empty, in
                    // which case "" is sent. Every key is therefore present in the request even
                    // for blank form fields.
                    params.put("p_cpf_cnpj", if (!StringUtils.isEmpty(cpfCnpj)) cpfCnpj!! else "")
                    params.put("p_nome_razao_social", if (!StringUtils.isEmpty(nomeRazao)) nomeRazao!! else "")
                    params.put("p_apelido", if (!StringUtils .isEmpty(apelido)) apelido!! else "")
                    params.put("p_telefone", if (!StringUtils.isEmpty(telefone)) telefone!! else "")
                    params.put("p_email", if (!StringUtils.isEmpty(email)) email!! else "")
                    params.put("p_instagram", if (!StringUtils.isEmpty(instagram)) instagram!! else "")
                    params.put("p_cep", if (!StringUtils.isEmpty(cep)) cep!! else "")
                    params.put("p_id_cidade", if (!StringUtils.isEmpty(id_cidade)) id_cidade!! else "")
                    params.put("p_endereco", if (!StringUtils.isEmpty(endereco)) endereco!! else "")
                    params.put("p_bairro", if (!StringUtils.isEmpty(bairro)) bairro!! else "")
                    params.put("p_numero", if (!StringUtils.isEmpty(numero)) numero!! else "")
                    params.put("p_complemento", if (!StringUtils.isEmpty(complemento)) complemento!! else "")
                    params.put("p_id_pessoa", idPessoa.toString())

                    //paramentro dispositivos
                    params.put("p_udid", Dispositivo.getUDID(context))
                    params.put("p_modelo", Dispositivo.getModelo())
                    params.put("p_app_id", Dispositivo.getAppID(context))
                    params.put("p_os", Dispositivo.getOS())
                    params.put("p_versao_os", Dispositivo.getVersaoOS())
                    params.put("p_versao_app", Dispositivo.getVersaoApp(context))

                    // The same single-space p_assinatura value is sent by most calls in this file;
                    // it is not derived from the other parameters.
                    params.put("p_assinatura", " ")

                    val result = ws.postString(url, params)

                    val jsonObject = JSONObject(result)

                    // The reply code is compared as a string, so a numeric 0 read through
                    // getString still matches "0". Any other value, for example "1" or "3", is
                    // reported to the caller as 2.
                    if (jsonObject.getString("codigo") == "0") {
                        t.codigo = 0
                    } else {
                        t.codigo = 2
                    }

                    // The server's message is kept on both success and failure, so the screen can
                    // show it either way.
                    t.mensagem = jsonObject.getString("mensagem")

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
         * Loads one prospect by id and returns it as an Empresa with its Contato and Cidade
         * attached in t.obj, or code 2 when the server answers with a nonzero codigo.
         */
        fun getProspecto(context: Context, idPessoa: Int): TranslateMessage {
            val t = TranslateMessage()
            val ws = WebServiceFactory()

            if (ws.isInternetDisponivel(context)) {
                try {
                    val prefs = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val url = "${Const.getUrl}${context.getString(R.string.ws_busca_prospecto)}"

                    val params = HashMap<String, String>()
                    params.put("p_chave", context.getString(R.string.ws_chave))
                    params.put("p_id_usuario", prefs.getInt(Keys.USUARIO.ID_USUARIO, -1).toString())
                    params.put("p_id_pessoa", idPessoa.toString())

                    //parametros dispositiovos
                    params.put("p_udid", Dispositivo.getUDID(context))
                    params.put("p_modelo", Dispositivo.getModelo())
                    params.put("p_app_id", Dispositivo.getAppID(context))
                    params.put("p_os", Dispositivo.getOS())
                    params.put("p_versao_os", Dispositivo.getVersaoOS())
                    params.put("p_versao_app", Dispositivo.getVersaoApp(context))

                    params.put("p_assinatura", " ")

                    val result = ws.postString(url,params)
                    val jsonObject = JSONObject(result)

                    if (jsonObject.getInt("codigo") == 0) {

                        // Every field below is read with getString/getInt, which throw when the
                        // key is absent. So a reply missing any one of them becomes code 2 with
                        // the exception message rather than a partly filled Empresa.
                        val registro = jsonObject.getJSONObject("item")

                        val empresa = Empresa()
                        val contato = Contato()
                        val cidade = Cidade()

                        empresa.id = registro.getInt("id_pessoa")
                        empresa.razaoSocial = registro.getString("razao_social")
                        empresa.nomeFantasia = registro.getString("fantasia")
                        empresa.cnpj =  registro.getString("cpf_cnpj")
                        empresa.numero =  registro.getString("numero")
                        empresa.endereco =  registro.getString("endereco")
                        empresa.bairro =  registro.getString("bairro")
                        empresa.complemento =  registro.getString("complemento")
                        empresa.numero =  registro.getString("numero")
                        empresa.cep =  registro.getString("cep")

                        contato.telefone =  registro.getString("telefone")
                        contato.email =  registro.getString("email")
                        contato.instagram =  registro.getString("instram")

                        // Only the state abbreviation and city name are copied; no city id is set
                        // on this Cidade.
                        cidade.uf =  registro.getString("sigla_estado")
                        cidade.nome =  registro.getString("cidade")

                        empresa.contato = contato
                        empresa.cidade = cidade

                        // t.obj is set only on success; on a nonzero codigo it keeps whatever the
                        // new TranslateMessage started with.
                        t.obj = empresa

                        t.codigo = 0

                    } else {
                        t.codigo = 2
                    }

                    t.mensagem = jsonObject.getString("mensagem")

                } catch (e: Exception) {
                    e.printStackTrace()
                    t.codigo = 2
                    t.mensagem = e.localizedMessage
                }

            } else {
                t.codigo = 2
                t.mensagem =context.getString(R.string.nao_ha_conexao_com_internet)
            }

            return t
        }

        /**
         * Deletes a prospect by id; the result is just code 0 or 2 plus the server's message,
         * following the same string comparison of "codigo" as salvaProspecto.
         */
        fun excluiProspecto(context: Context, idPessoa: Int): TranslateMessage {
            val t = TranslateMessage()
            val ws = WebServiceFactory()

            if (ws.isInternetDisponivel(context)) {
                try {
                    val prefs = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val url = "${Const.getUrl}${context.getString(R.string.ws_exclui_prospecto)}"

                    val params = HashMap<String, String>()
                    params.put("p_chave", context.getString(R.string.ws_chave))
                    params.put("p_id_usuario", prefs.getInt(Keys.USUARIO.ID_USUARIO, -1).toString())
                    params.put("p_id_pessoa", idPessoa.toString())

                    //paramentro do dispositivo
                    params.put("p_udid", Dispositivo.getUDID(context))
                    params.put("p_modelo", Dispositivo.getModelo())
                    params.put("p_app_id", Dispositivo.getAppID(context))
                    params.put("p_os", Dispositivo.getOS())
                    params.put("p_versao_os", Dispositivo.getVersaoOS())
                    params.put("p_versao_app", Dispositivo.getVersaoApp(context))

                    params.put("p_assinatura", " ")

                    //consumo ws
                    val result = ws.postString(url, params)

                    //convertendo o result
                    val jsonObject = JSONObject(result)

                    if (jsonObject.getString("codigo") == "0") {
                        t.codigo = 0
                    } else {
                        t.codigo = 2
                    }

                    t.mensagem = jsonObject.getString("mensagem")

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
         * Looks up company data for a CNPJ on an outside service rather than the app's own server,
         * and maps the reply into a new Empresa with Contato and Cidade. No user id, service key
         * or device fields are sent here.
         */
        fun dadosProspecto(context: Context, cnpj: String): TranslateMessage {
            val t = TranslateMessage()
            val ws = WebServiceFactory()

            if (ws.isInternetDisponivel(context)) {
                try {
                    val url = "https://cnpj-lookup.example/consulta-pessoa"

                    val params = HashMap<String, String>()
                    params.put("CNPJ", cnpj)
                    params.put("chaveWS", "")


                    // postStringJSON is used instead of postString, so this request follows the
                    // JSON posting path of WebServiceFactory rather than the form-style one used
                    // elsewhere in this file.
                    val result = ws.postStringJSON(url,params)
                    val jsonObject = JSONObject(result)


                    // This service signals success with status "F"; any other status is reported
                    // as code 2, though the message below is still read from the reply.
                    if (jsonObject.getString("status") == "F"){
                        val jsonObjectDados = jsonObject.getJSONObject("dados")

                        val empresa = Empresa()
                        val contato = Contato()
                        val cidade = Cidade()

                        // org.json returns the text "null" from getString for a JSON null, so each
                        // field is copied only when the key exists and its value is not that text.
                        // Otherwise the Empresa keeps its default.
                        if(jsonObjectDados.has("razao_social") && !jsonObjectDados.getString("razao_social").equals("null") )
                            empresa.razaoSocial = jsonObjectDados.getString("razao_social")

                        if(jsonObjectDados.has("nome_fantasia") && !jsonObjectDados.getString("nome_fantasia").equals("null") )
                            empresa.nomeFantasia =  jsonObjectDados.getString("nome_fantasia")

                        if(jsonObjectDados.has("numero") && !jsonObjectDados.getString("numero").equals("null") )
                            empresa.numero =  jsonObjectDados.getString("numero")

                        if(jsonObjectDados.has("logradouro") && !jsonObjectDados.getString("logradouro").equals("null") )
                            empresa.endereco =  jsonObjectDados.getString("logradouro")

                        if(jsonObjectDados.has("bairro") && !jsonObjectDados.getString("bairro").equals("null") )
                            empresa.bairro =  jsonObjectDados.getString("bairro")

                        if(jsonObjectDados.has("complemento") && !jsonObjectDados.getString("complemento").equals("null") )
                            empresa.complemento =  jsonObjectDados.getString("complemento")

                        if(jsonObjectDados.has("cep") && !jsonObjectDados.getString("cep").equals("null") )
                            empresa.cep =  jsonObjectDados.getString("cep")

                        if(jsonObjectDados.has("complemento") && !jsonObjectDados.getString("complemento").equals("null") )
                            empresa.complemento =  jsonObjectDados.getString("complemento")

                        // The phone is set only when both area code and number are present and
                        // non-null, and is their plain concatenation with no separator: ddd1 "11"
                        // and fone1 "5550000" give "11" + "5550000" = "115550000".
                        if(jsonObjectDados.has("ddd1") &&
                                (!jsonObjectDados.getString("ddd1").equals("null") && (jsonObjectDados.has("fone1") && !jsonObjectDados.getString("fone1").equals("null") ))
                        ){
                            contato.telefone =  jsonObjectDados.getString("ddd1") + jsonObjectDados.getString("fone1")
                        }

                        if(jsonObjectDados.has("email_contribuinte") && !jsonObjectDados.getString("email_contribuinte").equals("null") )
                            contato.email =  jsonObjectDados.getString("email_contribuinte")

                        if(jsonObjectDados.has("uf") && !jsonObjectDados.getString("uf").equals("null") )
                            cidade.uf =  jsonObjectDados.getString("uf")

                        if(jsonObjectDados.has("municipio") && !jsonObjectDados.getString("municipio").equals("null") )
                            cidade.nome =  jsonObjectDados.getString("municipio")

                        // Contato and Cidade are attached even when none of their fields were
                        // found, so callers always get non-null sub-objects from a successful
                        // lookup.
                        empresa.contato = contato
                        empresa.cidade = cidade

                        t.obj = empresa
                        t.codigo = 0
                    }else{
                        t.codigo = 2
                    }

                    // An empty or blank "mensagem" is replaced by the app's mensagem_vazia text so
                    // the caller always has something to show; a missing key still throws and goes
                    // to the catch.
                    t.mensagem = if (StringUtils.isEmpty(jsonObject.getString("mensagem")))context.getString(R.string.mensagem_vazia) else jsonObject.getString("mensagem")

                } catch (e: Exception) {
                    e.printStackTrace()

                    // Here the full stack trace text, not just the localized message, is placed in
                    // t.mensagem. Callers that display mensagem will show the whole trace on
                    // failure.
                    val sw = StringWriter()
                    val pw = PrintWriter(sw)
                    e.printStackTrace(pw)
                    val sStackTrace = sw.toString()
                    t.codigo = 2

                    t.mensagem = sStackTrace
                }

            } else {
                t.codigo = 2
                t.mensagem =context.getString(R.string.nao_ha_conexao_com_internet)
            }

            return t
        }

        /**
         * Loads the CRM contacts for a client (idPessoa) grouped by role, from the endpoint under
         * Const.getRawUrl rather than Const.getUrl.
         */
        fun getCRM(context: Context, idPessoa: Int): TranslateMessage {
            val t = TranslateMessage()
            val ws = WebServiceFactory()

            if (ws.isInternetDisponivel(context)) {
                try {
                    val prefs = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val url = "${Const.getRawUrl}${context.getString(R.string.ws_crm_cliente)}"

                    val params = HashMap<String, String>()
                    params.put("p_chave", context.getString(R.string.ws_chave))
                    params.put("p_id_usuario", prefs.getInt(Keys.USUARIO.ID_USUARIO, -1).toString())
                    params.put("p_id_pessoa", idPessoa.toString())

                    //paramentro do dispositivo
                    params.put("p_udid", Dispositivo.getUDID(context))
                    params.put("p_modelo", Dispositivo.getModelo())
                    params.put("p_app_id", Dispositivo.getAppID(context))
                    params.put("p_os", Dispositivo.getOS())
                    params.put("p_versao_os", Dispositivo.getVersaoOS())
                    params.put("p_versao_app", Dispositivo.getVersaoApp(context))

                    params.put("p_assinatura", " ")

                    val result = ws.postString(url, params)

                    val jsonObject = JSONObject(result)

                    // All six role arrays and "responsavel" are required on success; a missing one
                    // throws and the whole call returns code 2.
                    if (jsonObject.getInt("codigo") == 0) {
                        val registroComprador = jsonObject.getJSONArray("compradores")
                        val registroVendedor = jsonObject.getJSONArray("vendedores")
                        val registroMarketeiro = jsonObject.getJSONArray("marketeiros")
                        val registroVitrinista = jsonObject.getJSONArray("vitrinistas")
                        val registroFinanceiro = jsonObject.getJSONArray("financeiros")
                        val registroLojista = jsonObject.getJSONArray("lojistas")
                        val obsResponsavelLoja= jsonObject.getString("responsavel")

                        val lstComprador = arrayListOf<Usuario>()
                        val lstVendedor = arrayListOf<Usuario>()
                        val lstMarketeiro = arrayListOf<Usuario>()
                        val lstVitrinista = arrayListOf<Usuario>()
                        val lstFinanceiro  = arrayListOf<Usuario>()
                        val lstLojista  = arrayListOf<Usuario>()

                        var usuario: Usuario
                        var jsObject: JSONObject

                        // For an empty array the range 0..-1 has no elements, so the list stays
                        // empty; the same holds for each role loop below.
                        for (i in 0..registroComprador.length()-1) {
                            jsObject = registroComprador.getJSONObject(i)
                            usuario = Usuario()
                            usuario.id = jsObject.getInt("id_usuario")
                            usuario.nome = jsObject.getString("nome")
                            // Each contact needs id_usuario, nome and imagem; a missing key in any
                            // entry aborts the whole call rather than skipping that entry.
                            usuario.imagem = jsObject.getString("imagem")
                            lstComprador.add(usuario)
                        }

                        for (i in 0..registroVendedor.length()-1) {
                            jsObject = registroVendedor.getJSONObject(i)
                            usuario = Usuario()
                            usuario.id = jsObject.getInt("id_usuario")
                            usuario.nome = jsObject.getString("nome")
                            usuario.imagem = jsObject.getString("imagem")
                            lstVendedor.add(usuario)
                        }

                        for (i in 0..registroMarketeiro.length()-1) {
                            jsObject = registroMarketeiro.getJSONObject(i)
                            usuario = Usuario()
                            usuario.id = jsObject.getInt("id_usuario")
                            usuario.nome = jsObject.getString("nome")
                            usuario.imagem = jsObject.getString("imagem")
                            lstMarketeiro.add(usuario)
                        }

                        for (i in 0..registroVitrinista.length()-1) {
                            jsObject = registroVitrinista.getJSONObject(i)
                            usuario = Usuario()
                            usuario.id = jsObject.getInt("id_usuario")
                            usuario.nome = jsObject.getString("nome")
                            usuario.imagem = jsObject.getString("imagem")
                            lstVitrinista.add(usuario)
                        }

                        for (i in 0..registroFinanceiro.length()-1) {
                            jsObject = registroFinanceiro.getJSONObject(i)
                            usuario = Usuario()
                            usuario.id = jsObject.getInt("id_usuario")
                            usuario.nome = jsObject.getString("nome")
                            usuario.imagem = jsObject.getString("imagem")
                            lstFinanceiro.add(usuario)
                        }

                        for (i in 0..registroLojista.length()-1) {
                            jsObject = registroLojista.getJSONObject(i)
                            usuario = Usuario()
                            usuario.id = jsObject.getInt("id_usuario")
                            usuario.nome = jsObject.getString("nome")
                            usuario.imagem = jsObject.getString("imagem")
                            lstLojista.add(usuario)
                        }

                        // t.obj is a seven-entry list in fixed order: buyers, sellers, marketers,
                        // window dressers, finance, store staff (each an ArrayList<Usuario>), then
                        // the responsavel text as a String. Callers must read it by position.
                        t.obj = arrayListOf<Serializable>(lstComprador, lstVendedor, lstMarketeiro, lstVitrinista, lstFinanceiro,lstLojista,obsResponsavelLoja)
                        t.codigo = 0

                    } else {
                        t.codigo = 2
                    }

                    t.mensagem = jsonObject.getString("mensagem")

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
         * Loads the full record of one CRM user. The logged-in user goes as p_id_usuario and the
         * user being viewed (idUser) as p_id_usuario_src, and the result is returned as a Usuario
         * in t.obj.
         */
        fun getCRMDetalhes(context: Context, idUser: Int): TranslateMessage {
            val t = TranslateMessage()
            val ws = WebServiceFactory()

            if (ws.isInternetDisponivel(context)) {
                try {
                    val prefs = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val url = "${Const.getRawUrl}${context.getString(R.string.ws_crm_cliente_detalhes)}"

                    val params = HashMap<String, String>()
                    params.put("p_chave", context.getString(R.string.ws_chave))
                    params.put("p_id_usuario", prefs.getInt(Keys.USUARIO.ID_USUARIO, -1).toString())
                    params.put("p_id_usuario_src", idUser.toString())

                    //paramentro do dispositivo
                    params.put("p_udid", Dispositivo.getUDID(context))
                    params.put("p_modelo", Dispositivo.getModelo())
                    params.put("p_app_id", Dispositivo.getAppID(context))
                    params.put("p_os", Dispositivo.getOS())
                    params.put("p_versao_os", Dispositivo.getVersaoOS())
                    params.put("p_versao_app", Dispositivo.getVersaoApp(context))

                    params.put("p_assinatura", " ")

                    val result = ws.postString(url, params)
                    val jsonObject = JSONObject(result)

                    if (jsonObject.getInt("codigo") == 0) {
                        val dados = jsonObject.getJSONObject("usuario")

                        val usuario = Usuario()

                        usuario.id = dados.getInt("id_usuario")
                        usuario.nome = dados.getString("nome")
                        usuario.login = dados.getString("login")
                        usuario.email = dados.getString("email")
                        usuario.telefone = dados.getString("telefone")
                        usuario.cpf = dados.getString("cpf")

                        // The birth date string is handed to DateUtils with the day/month/year
                        // pattern; what happens on an empty or badly formed value depends on
                        // DateUtils.
                        usuario.dataNascimento = DateUtils.convertStringParaCalendar(dados.getString("data_nascimento"), "dd/MM/yyyy")

                        usuario.responsavelLoja = dados.getString("responsavel_loja")
                        // Only the first character of "status" is kept; an empty status string
                        // makes this index throw, and the call then returns code 2.
                        usuario.status = dados.getString("status")[0]
                        usuario.dataCadastro = dados.getString("data_cadastro")

                        // Profile id and description come from flat fields of the same "usuario"
                        // object and are wrapped in a Perfil attached below.
                        val perfilUsuario = Perfil()
                        perfilUsuario.idPerfil = dados.getInt("id_perfil")
                        perfilUsuario.nome = dados.getString("desc_perfil")


                        // "atributos" is optional; when absent, usuario.atributos keeps its
                        // default, and when present it is stored as the raw JSONObject without
                        // further parsing.
                        if (dados.has("atributos")){
                            usuario.atributos = dados.getJSONObject("atributos")
                        }

                        usuario.perfilUsuario = perfilUsuario

                        t.obj = usuario
                        t.codigo = 0

                    } else {
                        t.codigo = 2
                    }

                    t.mensagem = jsonObject.getString("mensagem")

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
         * Saves an observation text for a CRM user. Unlike the other methods, the acting user id
         * comes from the caller instead of preferences, and the data travels as one JSON string in
         * p_json.
         */
        fun updateObsCRM(context: Context, idUsuario: Int, idUsuarioCrm: Int, obs: String): TranslateMessage {
            val ws = WebServiceFactory()

            // t is assigned on every path below before the return, which the compiler checks since
            // it is declared without a value.
            var t: TranslateMessage

            if (ws.isInternetDisponivel(context)) {

                try{

                    //montando a url de comunicação
                    val url = "${Const.getRawUrl}${context.getString(R.string.ws_update_obs_crm)}"

                    // The JSON body names the CRM user being changed (idUsuarioCrm) as
                    // id_usuario_alteracao, while idUsuario travels separately as p_id_usuario.
                    val objJSON = JSONObject()

                    objJSON.put("id_usuario_alteracao",idUsuarioCrm)
                    objJSON.put("obs", obs)

                    // No p_assinatura parameter is added in this request, unlike the other calls
                    // in this file.
                    val params = HashMap<String, String>()
                    //parametros obrigatorios
                    params.put("p_chave", context.getString(R.string.ws_chave))
                    params.put("p_id_usuario", idUsuario.toString())
                    params.put("p_json", objJSON.toString())

                    //parametros dispositivos
                    params.put("p_udid", Dispositivo.getUDID(context))
                    params.put("p_modelo", Dispositivo.getModelo())
                    params.put("p_app_id", Dispositivo.getAppID(context))
                    params.put("p_os", Dispositivo.getOS())
                    params.put("p_versao_os", Dispositivo.getVersaoOS())
                    params.put("p_versao_app", Dispositivo.getVersaoApp(context))

                    //consumo ws
                    val result = ws.postString(url, params)
                    //convertendo o result
                    val jsonReturn = JSONObject(result)

                    // On success the server message is replaced by the local usuario_atualizado
                    // text.
                    if (jsonReturn.getInt("codigo") == 0){
                        t = TranslateMessage(0, context.getString(R.string.usuario_atualizado))
                    } else {
                        // On failure the server's own codigo is kept, so callers may see values
                        // other than 2. The developer message is copied only when the reply
                        // includes it.
                        t = TranslateMessage(jsonReturn.getInt("codigo"),jsonReturn.getString("mensagem"))

                        if (jsonReturn.has("mensagemdesenvolvedor")){
                            t.mensagemDesenvolvedor = jsonReturn.getString("mensagemdesenvolvedor")
                        }
                    }

                }catch(e: JSONException){
                    // Only JSONException is caught here; any other exception from the request
                    // leaves this method and reaches the caller.
                    t = TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.message)
                }

            } else{
                t = TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet))
            }

            return t
        }

        /**
         * Loads the logged-in user's sales per period. Each entry of "dados" becomes an
         * ObjetoVenda with the period label, the goal quantity and the quantity sold.
         */
        fun getMinhasVendas(context: Context): TranslateMessage {
            val t = TranslateMessage()
            val ws = WebServiceFactory()

            if (ws.isInternetDisponivel(context)) {
                try {
                    val prefs = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val url = "${Const.getRawUrl}${context.getString(R.string.ws_minhas_vendas)}"

                    val params = HashMap<String, String>()
                    params.put("p_chave", context.getString(R.string.ws_chave))
                    params.put("p_id_usuario", prefs.getInt(Keys.USUARIO.ID_USUARIO, -1).toString())


                    //paramentro do dispositivo
                    params.put("p_udid", Dispositivo.getUDID(context))
                    params.put("p_modelo", Dispositivo.getModelo())
                    params.put("p_app_id", Dispositivo.getAppID(context))
                    params.put("p_os", Dispositivo.getOS())
                    params.put("p_versao_os", Dispositivo.getVersaoOS())
                    params.put("p_versao_app", Dispositivo.getVersaoApp(context))

                    params.put("p_assinatura", " ")

                    val result = ws.postString(url, params)

                    val jsonObject = JSONObject(result)

                    if (jsonObject.getInt("codigo") == 0) {
                        val items = jsonObject.getJSONArray("dados")
                        val list = ArrayList<ObjetoVenda>()

                        var jsObject: JSONObject
                        for (i in 0..items.length()-1) {
                            jsObject = items.getJSONObject(i)

                            val periodo = jsObject.getString("periodo")
                            // When StringExtensions.parseBigDecimal returns null, the elvis falls
                            // back to BigDecimal.ZERO, so an unparsable goal or sold quantity
                            // counts as 0 instead of failing the call.
                            val qtd_meta = StringExtensions.parseBigDecimal(jsObject.getString("qtd_meta")) ?: BigDecimal.ZERO
                            val qtd_vendida = StringExtensions.parseBigDecimal(jsObject.getString("qtd_vendida")) ?: BigDecimal.ZERO

                            list.add(ObjetoVenda(periodo,qtd_meta,qtd_vendida))
                        }

                        // An empty "dados" array still gives code 0 with an empty list in t.obj.
                        t.obj = list
                        t.codigo = 0

                    } else {
                        t.codigo = 2
                    }

                    t.mensagem = jsonObject.getString("mensagem")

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
         * Loads, per period, how many clients had no sales, reading the "registros" array. Both
         * periodo and qtd_clientes are read as integers, so a non-numeric value fails the whole
         * call with code 2.
         */
        fun getClientesSemVenda(context: Context): TranslateMessage {
            val t = TranslateMessage()
            val ws = WebServiceFactory()

            if (ws.isInternetDisponivel(context)) {
                try {
                    val prefs = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val url = "${Const.getRawUrl}${context.getString(R.string.ws_clientes_sem_vendas)}"

                    val params = HashMap<String, String>()
                    params.put("p_chave", context.getString(R.string.ws_chave))
                    params.put("p_id_usuario", prefs.getInt(Keys.USUARIO.ID_USUARIO, -1).toString())


                    //paramentro do dispositivo
                    params.put("p_udid", Dispositivo.getUDID(context))
                    params.put("p_modelo", Dispositivo.getModelo())
                    params.put("p_app_id", Dispositivo.getAppID(context))
                    params.put("p_os", Dispositivo.getOS())
                    params.put("p_versao_os", Dispositivo.getVersaoOS())
                    params.put("p_versao_app", Dispositivo.getVersaoApp(context))

                    params.put("p_assinatura", " ")

                    val result = ws.postString(url, params)

                    val jsonObject = JSONObject(result)

                    if (jsonObject.getInt("codigo") == 0) {
                        val items = jsonObject.getJSONArray("registros")
                        val list = ArrayList<ObjetoSemVenda>()

                        var jsObject: JSONObject
                        for (i in 0..items.length()-1) {
                            jsObject = items.getJSONObject(i)

                            val periodo = jsObject.getInt("periodo")
                            val qtdClientes = jsObject.getInt("qtd_clientes")

                            list.add(ObjetoSemVenda(periodo,qtdClientes))
                        }

                        t.obj = list
                        t.codigo = 0

                    } else {
                        t.codigo = 2
                    }

                    t.mensagem = jsonObject.getString("mensagem")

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
         * Fetches the represented companies linked to the logged-in user and reports through
         * onResponse instead of a return value. The callback is invoked from inside this call,
         * with (0, "Resultado da busca", list) on success or (2, message, null) otherwise.
         */
        fun getRepresentadasUsuario(context: Context, id:Int? = null,onResponse: (codigo:Int?,mensagem: String,res: List<Representada>?) -> Unit) {
            val ws = WebServiceFactory()

            if (ws.isInternetDisponivel(context)) {
                try {
                    val prefs = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val url = "${Const.getRawUrl}${context.getString(R.string.ws_representadas_usuario)}"

                    val params = HashMap<String, String>()
                    params.put("p_chave", context.getString(R.string.ws_chave))
                    params.put("p_id_usuario", prefs.getInt(Keys.USUARIO.ID_USUARIO, -1).toString())
                    // A null id is sent as an empty p_id rather than being left out, so the server
                    // always receives the key.
                    params.put("p_id", id?.toString() ?: "")


                    //paramentro do dispositivo
                    params.put("p_udid", Dispositivo.getUDID(context))
                    params.put("p_modelo", Dispositivo.getModelo())
                    params.put("p_app_id", Dispositivo.getAppID(context))
                    params.put("p_os", Dispositivo.getOS())
                    params.put("p_versao_os", Dispositivo.getVersaoOS())
                    params.put("p_versao_app", Dispositivo.getVersaoApp(context))

                    params.put("p_assinatura", " ")

                    val result = ws.postString(url, params)

                    val jsonObject = JSONObject(result)

                    if (jsonObject.getInt("codigo") == 0) {
                        val items = jsonObject.getJSONArray("representadas")
                        val list = ArrayList<Representada>()

                        var jsObject: JSONObject
                        for (i in 0..items.length()-1) {
                            jsObject = items.getJSONObject(i)

                            val representada = Representada()

                            // The company id is read from each item's "codigo" field, not from an
                            // "id" field.
                            representada.id = jsObject.getInt("codigo")
                            representada.nome = jsObject.getString("nome")

                            list.add(representada)
                        }

                        // A successful reply always reports the fixed text "Resultado da busca"
                        // and drops the server's own message.
                        onResponse(0,"Resultado da busca", list)

                    } else {
                        onResponse(2,jsonObject.getString("mensagem"),null)
                    }


                } catch (e: Exception) {
                    e.printStackTrace()

                    // Exceptions thrown while building the request or parsing, including any
                    // thrown by onResponse inside the try, lead here, and onResponse is called
                    // with code 2.
                    onResponse(2,e.localizedMessage, null)
                }

            } else {
                onResponse(2,context.getString(R.string.nao_ha_conexao_com_internet),null)
            }

        }

        /**
         * Same flow as getRepresentadasUsuario but reads the "prepostos" array and returns each
         * agent as an Empresa. The id comes from "codigo", razaoSocial from "razao_social", and
         * descricao from "tipo".
         */
        fun getRepresentantePreposto(context: Context, id:Int? = null,onResponse: (codigo:Int?,mensagem: String,res: List<Empresa>?) -> Unit) {
            val ws = WebServiceFactory()

            if (ws.isInternetDisponivel(context)) {
                try {
                    val prefs = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    val url = "${Const.getRawUrl}${context.getString(R.string.ws_representante_prepostos)}"

                    val params = HashMap<String, String>()
                    params.put("p_chave", context.getString(R.string.ws_chave))
                    params.put("p_id_usuario", prefs.getInt(Keys.USUARIO.ID_USUARIO, -1).toString())
                    params.put("p_id", id?.toString() ?: "")


                    //paramentro do dispositivo
                    params.put("p_udid", Dispositivo.getUDID(context))
                    params.put("p_modelo", Dispositivo.getModelo())
                    params.put("p_app_id", Dispositivo.getAppID(context))
                    params.put("p_os", Dispositivo.getOS())
                    params.put("p_versao_os", Dispositivo.getVersaoOS())
                    params.put("p_versao_app", Dispositivo.getVersaoApp(context))

                    params.put("p_assinatura", " ")

                    val result = ws.postString(url, params)

                    val jsonObject = JSONObject(result)

                    if (jsonObject.getInt("codigo") == 0) {
                        val items = jsonObject.getJSONArray("prepostos")
                        val list = ArrayList<Empresa>()

                        var jsObject: JSONObject
                        for (i in 0..items.length()-1) {
                            jsObject = items.getJSONObject(i)

                            val preposto = Empresa()

                            // An item lacking codigo, razao_social or tipo throws, and the
                            // callback then receives code 2 and a null list instead of a partial
                            // result.
                            preposto.id = jsObject.getInt("codigo")
                            preposto.razaoSocial = jsObject.getString("razao_social")
                            preposto.descricao = jsObject.getString("tipo")

                            list.add(preposto)
                        }

                        onResponse(0,"Resultado da busca", list)

                    } else {
                        onResponse(2,jsonObject.getString("mensagem"),null)
                    }


                } catch (e: Exception) {
                    e.printStackTrace()

                    onResponse(2,e.localizedMessage, null)
                }

            } else {
                // With no connectivity the callback still runs, with code 2 and the "no internet"
                // text, so callers can rely on hearing back on this path as well.
                onResponse(2,context.getString(R.string.nao_ha_conexao_com_internet),null)
            }

        }
    }
}
