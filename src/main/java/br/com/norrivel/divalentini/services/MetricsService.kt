package br.com.norrivel.divalentini.services

import android.app.IntentService
import android.content.Intent
import android.util.Log
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.WebServiceFactory
import br.com.norrivel.divalentini.helper.Dispositivo
import org.json.JSONArray
import org.json.JSONObject

/**
 * Passed to IntentService, which uses it to name its worker thread.
 */
const val METRICS_SERVICE_NAME = "METRICS_SERVICE"

/**
 * Serviço que envia as métricas solicitadas
 */
class MetricsService : IntentService(METRICS_SERVICE_NAME) {
    /**
     * Runs on the IntentService worker thread, one intent at a time, so the blocking network calls
     * below stay off the main thread. A null intent, one without ACAO, or an ACAO not listed here
     * is ignored.
     */
    override fun onHandleIntent(intent: Intent?) {
        if (intent == null || !intent.hasExtra("ACAO")) {
            return
        }
        //Determina qual é a ação em uso para saber qual método chamar
        when (intent.getStringExtra("ACAO")) {
            "INICIO_EDICAO" -> {
                enviaMetricasInicioEdicao(intent)
            }
            "FINALIZACAO_EDICAO" -> {
                enviaMetricasFinalizacaoEdicao(intent)
            }
            "ESCOLHA_TEMA" -> {
                enviaMetricasEscolhaTema(intent)
            }
        }
    }

    /**
     * Envia as métricas do início da edição de uma mídia, via webservice
     */
    private fun enviaMetricasInicioEdicao(intent: Intent) {
        // Every failure is logged and dropped, including a network error, a reply that is not JSON
        // or a reply without status. An exception leaving onHandleIntent would crash the app
        // process instead.
        try {
            //Classe auxiliar para acesso ao webservice
            val wsFactory = WebServiceFactory()
    
            //Se não houver internet, essas métricas não serão enviadas
            if (wsFactory.isInternetDisponivel(applicationContext)) {
                //Recebe os dados necessários
                val idUsuario: Int = intent.getIntExtra("ID_USUARIO", -1)
                // Missing extras are not rejected: -1 is sent to the webservice as the id.
                val idTemplate: Long = intent.getLongExtra("ID_TEMPLATE", -1)
                // Null when the extra was not put in the intent.
                val idsProduto: LongArray? = intent.getLongArrayExtra("IDS_PRODUTOS")
    
                //Monta a URL
                val strUrl = "${getString(R.string.ws_url_poste_mais)}" +
                        "${getString(R.string.ws_envia_metricas)}"
    
                //Monta o objeto JSON
                val jsonObj = JSONObject()
                // produtos is always sent, as an empty array when IDS_PRODUTOS is missing or
                // empty. Example: ids [3, 7] give [{"id_produto":3},{"id_produto":7}].
                val jArrayProduto = JSONArray()
                jsonObj.put("acao", "inicio_edicao")
                jsonObj.put("id_template", idTemplate)
                // The user id goes both inside p_json and as the separate p_id_usuario parameter.
                jsonObj.put("id_usuario", idUsuario)
                //Adiciona os itens de produtos ao Array
                if (idsProduto != null) {
                    if (idsProduto.isNotEmpty()) {
                        for (idProduto in idsProduto) {
                            val jObj = JSONObject()
                            jObj.put("id_produto", idProduto)
                            jArrayProduto.put(jObj)
                        }
                    }
                }
                //Adiciona o array de produtos ao objeto principal
                jsonObj.put("produtos", jArrayProduto)
    
                //Monta os parâmetros da requisição
                val params: HashMap<String, String> = HashMap()
                //Adiciona o parâmetro de chave
                params["p_chave"] = getString(R.string.ws_chave)
                //Parâmetro com o id. do usuário
                params["p_id_usuario"] = idUsuario.toString()
                //Adiciona o objeto JSON em formato de string
                params["p_json"] = jsonObj.toString()
                //Adiciona a identificação do dispositivo
                params["p_udid"] = Dispositivo.getUDID(applicationContext)
                params["p_modelo"] = Dispositivo.getModelo()
                params["p_app_id"] = Dispositivo.getAppID(applicationContext)
                params["p_os"] = Dispositivo.getOS()
                params["p_versao_os"] = Dispositivo.getVersaoOS()
                params["p_versao_app"] = Dispositivo.getVersaoApp(applicationContext)
    
                //Recebe a resposta
                val resposta: String = wsFactory.postString(strUrl, params)
    
                // Throws JSONException when the reply is not a JSON object or has no status, and
                // the catch below logs it. Any status other than E counts as success.
                val objResult = JSONObject(resposta)
                //Se houver algum erro no processo, o log será preenchido
                if (objResult.getString("status") == "E") {
                    Log.e("[METRICS SERVICE]", "enviaMetricasInicioEdicao: ${objResult.getString("mensagem")}")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // localizedMessage can be null, in which case the log shows the text null.
            Log.e("[METRICS SERVICE]", "enviaMetricasInicioEdicao: ${e.localizedMessage}")
        }
    }

    /**
     * Envia as métricas da finalização da edição de uma mídia, via webservice
     */
    private fun enviaMetricasFinalizacaoEdicao(intent: Intent) {
        // Same request as enviaMetricasInicioEdicao, plus an optional image sent apart from the
        // form parameters.
        try {
            //Classe auxiliar para acesso ao webservice
            val wsFactory = WebServiceFactory()
    
            //Se não houver internet, essas métricas não serão enviadas
            if (wsFactory.isInternetDisponivel(applicationContext)) {
                //Recebe os dados necessários
                val idUsuario: Int = intent.getIntExtra("ID_USUARIO", -1)
                val idTemplate: Long = intent.getLongExtra("ID_TEMPLATE", -1)
                val idsProduto: LongArray? = intent.getLongArrayExtra("IDS_PRODUTOS")
                val caminhoImagem: String? = intent.getStringExtra("URL_IMAGEM")
    
                //Monta a URL
                val strUrl = "${getString(R.string.ws_url_poste_mais)}" +
                        "${getString(R.string.ws_envia_metricas)}"
    
                //Monta o objeto JSON
                val jsonObj = JSONObject()
                val jArrayProduto = JSONArray()
                jsonObj.put("acao", "finalizacao_edicao")
                jsonObj.put("id_template", idTemplate)
                jsonObj.put("id_usuario", idUsuario)
                //Adiciona os itens de produtos ao Array
                if (idsProduto != null) {
                    if (idsProduto.isNotEmpty()) {
                        for (idProduto in idsProduto) {
                            val jObj = JSONObject()
                            jObj.put("id_produto", idProduto)
                            jArrayProduto.put(jObj)
                        }
                    }
                }
                //Adiciona o array de produtos ao objeto principal
                jsonObj.put("produtos", jArrayProduto)
    
                //Monta os parâmetros da requisição
                val params: HashMap<String, String> = HashMap()
                //Adiciona o parâmetro de chave
                params["p_chave"] = getString(R.string.ws_chave)
                //Parâmetro com o id. do usuário
                params["p_id_usuario"] = idUsuario.toString()
                //Adiciona o objeto JSON em formato de string
                params["p_json"] = jsonObj.toString()
                //Adiciona a identificação do dispositivo
                params["p_udid"] = Dispositivo.getUDID(applicationContext)
                params["p_modelo"] = Dispositivo.getModelo()
                params["p_app_id"] = Dispositivo.getAppID(applicationContext)
                params["p_os"] = Dispositivo.getOS()
                params["p_versao_os"] = Dispositivo.getVersaoOS()
                params["p_versao_app"] = Dispositivo.getVersaoApp(applicationContext)
    
                // Kept apart from params and given to postString as its own map. It stays empty
                // when no image was informed.
                val imgs: HashMap<String, String> = HashMap()
                //Adiciona a imagem apenas se ela tiver sido informada
                if (caminhoImagem != null) {
                    imgs["imagem"] = caminhoImagem
                }
    
                //Recebe a resposta
                val resposta: String = wsFactory.postString(strUrl, params, imgs)
    
                val objResult = JSONObject(resposta)
                //Se houver algum erro no processo, o log será preenchido
                if (objResult.getString("status") == "E") {
                    Log.e("[METRICS SERVICE]", "enviaMetricasFinalizacaoEdicao: ${objResult.getString("mensagem")}")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("[METRICS SERVICE]", "enviaMetricasFinalizacaoEdicao: ${e.localizedMessage}")
        }
    }

    /**
     * Envia as métricas da escolha de um tema, via webservice
     */
    private fun enviaMetricasEscolhaTema(intent: Intent) {
        // Same request shape as the other actions, but with id_tema instead of id_template and no
        // produtos array.
        try {
            //Classe auxiliar para acesso ao webservice
            val wsFactory = WebServiceFactory()
    
            //Se não houver internet, essas métricas não serão enviadas
            if (wsFactory.isInternetDisponivel(applicationContext)) {
                //Recebe os dados necessários
                val idUsuario: Int = intent.getIntExtra("ID_USUARIO", -1)
                // Reads ID_TEMA, not ID_TEMPLATE. -1 is sent when the extra is missing.
                val idTema: Long = intent.getLongExtra("ID_TEMA", -1)
    
                //Monta a URL
                val strUrl = "${getString(R.string.ws_url_poste_mais)}" +
                        "${getString(R.string.ws_envia_metricas)}"
    
                //Monta o objeto JSON
                val jsonObj = JSONObject()
                jsonObj.put("acao", "escolha_tema")
                jsonObj.put("id_tema", idTema)
                jsonObj.put("id_usuario", idUsuario)
    
                //Monta os parâmetros da requisição
                val params: HashMap<String, String> = HashMap()
                //Adiciona o parâmetro de chave
                params["p_chave"] = getString(R.string.ws_chave)
                //Parâmetro com o id. do usuário
                params["p_id_usuario"] = idUsuario.toString()
                //Adiciona o objeto JSON em formato de string
                params["p_json"] = jsonObj.toString()
                //Adiciona a identificação do dispositivo
                params["p_udid"] = Dispositivo.getUDID(applicationContext)
                params["p_modelo"] = Dispositivo.getModelo()
                params["p_app_id"] = Dispositivo.getAppID(applicationContext)
                params["p_os"] = Dispositivo.getOS()
                params["p_versao_os"] = Dispositivo.getVersaoOS()
                params["p_versao_app"] = Dispositivo.getVersaoApp(applicationContext)
    
                //Recebe a resposta
                val resposta: String = wsFactory.postString(strUrl, params)
    
                val objResult = JSONObject(resposta)
                //Se houver algum erro no processo, o log será preenchido
                if (objResult.getString("status") == "E") {
                    Log.e("[METRICS SERVICE]", "enviaMetricasEscolhaTema: ${objResult.getString("mensagem")}")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("[METRICS SERVICE]", "enviaMetricasEscolhaTema: ${e.localizedMessage}")
        }
    }
}
