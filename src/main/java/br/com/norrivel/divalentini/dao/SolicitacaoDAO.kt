/*
 * Fetches the logged-in user's requests from the web service, and posts new requests with their
 * attachment files. getSolicitacoes turns the JSON reply into Solicitacao objects, each with its
 * client, type, category and attachments. insertSolicitacao sends one request as JSON together
 * with a file map. Both methods read the user id from the "properties_keys" shared preferences and
 * add the same device fields from Dispositivo. Both call WebServiceFactory only after it reports
 * internet as available, and both wait for the reply inside the method. Each returns a
 * TranslateMessage with the server's codigo and mensagem on success, or codigo 2 with a text
 * message when offline or when anything throws.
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
import br.com.norrivel.divalentini.model.CategoriasTiposSolicitacoes
import br.com.norrivel.divalentini.model.Empresa
import br.com.norrivel.divalentini.model.Solicitacao
import br.com.norrivel.divalentini.model.SolicitacaoAnexo
import br.com.norrivel.divalentini.model.TiposSolicitacoes
import java.io.File
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import org.json.JSONObject

class SolicitacaoDAO{

    /**
     * Both methods live in the companion and keep no state between calls, so callers invoke them
     * on the class without creating an instance.
     */
    companion object {

        /**
         * On success obj holds an ArrayList<Solicitacao> in the order of the reply's array; the
         * list is empty when the reply has no "solicitacoes" key. On any failure obj is never
         * assigned.
         */
        fun getSolicitacoes(context: Context):TranslateMessage {

            var mensagem:TranslateMessage =  TranslateMessage()

            var factory = WebServiceFactory()

            // The connectivity check comes first. With no connection no request is sent, and the
            // method returns codigo 2 with the no-internet string.
            if (factory.isInternetDisponivel(context)){

                try {

                    var shared = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

                    val url = Const.getUrl + context.getString(R.string.ws_busca_solicitacoes)

                    var params = HashMap<String, String>()

                    params.put("p_chave", context.getString(R.string.ws_chave))
                    // When no user id is stored, getInt returns the default -1, so the text "-1"
                    // is sent as p_id_usuario.
                    params.put("p_id_usuario", shared.getInt(Keys.USUARIO.ID_USUARIO, -1).toString())
                    params.put("p_udid", Dispositivo.getUDID(context))
                    params.put("p_modelo", Dispositivo.getModelo())
                    params.put("p_app_id",Dispositivo.getAppID(context))
                    params.put("p_os",Dispositivo.getOS())
                    params.put("p_versao_os",Dispositivo.getVersaoOS())
                    params.put("p_versao_app",Dispositivo.getVersaoApp(context))
                    params.put("p_assinatura","")



                    // Blocks until the reply string arrives. If the post throws, control goes
                    // straight to the catch below with nothing parsed.
                    val json = factory.postString(url, params)

                    // A reply that is not a JSON object throws here and ends in the catch with the
                    // parser's message.
                    val resultado = JSONObject(json)

                    var solicitacoes:ArrayList<Solicitacao> = ArrayList<Solicitacao>()

                    // There are two formats because data_envio is a day-only value (dd/MM/yyyy)
                    // while data_insercao also carries hours and minutes. Both are parsed in the
                    // device's default time zone.
                    val sdf:SimpleDateFormat = SimpleDateFormat("dd/MM/yyyy", Locale("pt","BR"))
                    val sdf2:SimpleDateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt","BR"))

                    if (resultado.has("solicitacoes")){

                        val jsonSolicitacoes = resultado.getJSONArray("solicitacoes")

                        // For an empty array, length()-1 is -1, so 0..-1 is an empty range and no
                        // request is added.
                        for (pos2 in 0..(jsonSolicitacoes.length()-1)){

                            val jsonSolicitacao = jsonSolicitacoes.getJSONObject(pos2)

                            var solicitacao:Solicitacao = Solicitacao()

                            // Every field is copied only when its key exists, so a missing key
                            // leaves the value that Solicitacao() starts with.
                            if (jsonSolicitacao.has("id_solicitacao_usuario")){
                                solicitacao.idSolicitacao = jsonSolicitacao.getLong("id_solicitacao_usuario")
                            }

                            if (jsonSolicitacao.has("data_envio")){

                                val strDataEnvio: String = jsonSolicitacao.getString("data_envio")

                                if (!TextUtils.isEmpty(strDataEnvio)){

                                    // A new Calendar is created for each date, so no two requests
                                    // share an instance. A string that does not match the pattern
                                    // makes parse throw, which discards the whole list, not just
                                    // this request.
                                    val calendar = Calendar.getInstance()
                                    calendar.time = sdf.parse(strDataEnvio)

                                    solicitacao.dataEnvio = calendar

                                }

                            }

                            if (jsonSolicitacao.has("data_insercao")){

                                val strDataInsercao: String = jsonSolicitacao.getString("data_insercao")

                                if (!TextUtils.isEmpty(strDataInsercao)){

                                    val calendar = Calendar.getInstance()
                                    calendar.time = sdf2.parse(strDataInsercao)

                                    solicitacao.dataInsercao = calendar

                                }

                            }

                            if (jsonSolicitacao.has("observacao")){
                                solicitacao.observacao = jsonSolicitacao.getString("observacao")
                            }

                            if (jsonSolicitacao.has("observacao_status")){
                                solicitacao.observacaoStatus = jsonSolicitacao.getString("observacao_status")
                            }

                            if (jsonSolicitacao.has("status")){
                                solicitacao.status = jsonSolicitacao.getString("status")
                            }

                            if (jsonSolicitacao.has("quantidade")){
                                // quantidade arrives as text. An empty string leaves it unset,
                                // while a non-integer throws NumberFormatException and ends the
                                // whole fetch in the catch.
                                val quantidade:String = jsonSolicitacao.getString("quantidade")
                                if (!TextUtils.isEmpty(quantidade)){
                                    solicitacao.quantidade = Integer.parseInt(quantidade)
                                }
                            }

                            if (jsonSolicitacao.has("id_pessoa_cliente")){
                                val idPessoa:String = jsonSolicitacao.getString("id_pessoa_cliente")
                                // A client is attached only for a non-empty id. Name and CPF/CNPJ
                                // are read only inside this block, so they are dropped when the id
                                // is missing or empty.
                                if (!TextUtils.isEmpty(idPessoa)){
                                    var empresa:Empresa = Empresa()
                                    empresa.id = Integer.parseInt(idPessoa)

                                    if (jsonSolicitacao.has("razao_social_cliente")){
                                        empresa.razaoSocial = jsonSolicitacao.getString("razao_social_cliente")
                                    }

                                    if (jsonSolicitacao.has("cpf_cnpj_cliente")){
                                        empresa.cnpj = jsonSolicitacao.getString("cpf_cnpj_cliente")
                                    }

                                    solicitacao.cliente = empresa

                                }
                            }

                            if (jsonSolicitacao.has("id_tipo_solicitacao")){
                                val idTipoSolicitacao:String = jsonSolicitacao.getString("id_tipo_solicitacao")
                                // The type object exists only after this check, which is why every
                                // !! on tipoSolicitacao inside this block refers to the instance
                                // just created.
                                if (!TextUtils.isEmpty(idTipoSolicitacao)){
                                    solicitacao.tipoSolicitacao = TiposSolicitacoes()
                                    solicitacao.tipoSolicitacao!!.idTipoSolicitacao = java.lang.Long.parseLong(idTipoSolicitacao)

                                    if (jsonSolicitacao.has("titulo_tipo_solicitacao")){
                                        solicitacao.tipoSolicitacao!!.titulo = jsonSolicitacao.getString("titulo_tipo_solicitacao")
                                    }

                                    if (jsonSolicitacao.has("titulo_observacao_tipo_solicitacao")){
                                        solicitacao.tipoSolicitacao!!.tituloObservacao = jsonSolicitacao.getString("titulo_observacao_tipo_solicitacao")
                                    }

                                    if (jsonSolicitacao.has("informa_cliente_tipo_solicitacao")){
                                        // Boolean flags compare the text with "1". Only that exact
                                        // string gives true; "0", "true" or any other value gives
                                        // false.
                                        solicitacao.tipoSolicitacao!!.informaCliente = jsonSolicitacao.getString("informa_cliente_tipo_solicitacao").equals("1")
                                    }

                                    if (jsonSolicitacao.has("obs_obrigatoria_tipo_solicitacao")){
                                        solicitacao.tipoSolicitacao!!.observacaoObrigatoria = jsonSolicitacao.getString("obs_obrigatoria_tipo_solicitacao").equals("1")
                                    }

                                    if (jsonSolicitacao.has("qtd_maxima_tipo_solicitacao")){
                                        val strQtdMaxSolicitacao:String = jsonSolicitacao.getString("qtd_maxima_tipo_solicitacao")
                                        if (!TextUtils.isEmpty(strQtdMaxSolicitacao)){
                                            // The maximum is parsed from text and skipped when
                                            // empty. The minimum below is read with getInt
                                            // instead, so an unreadable value there throws and
                                            // ends in the catch.
                                            solicitacao.tipoSolicitacao!!.quantidadeMaxima = Integer.parseInt(strQtdMaxSolicitacao)
                                        }
                                    }

                                    if (jsonSolicitacao.has("qtd_minima_tipo_solicitacao")){
                                        solicitacao.tipoSolicitacao!!.quantidadeMinima = jsonSolicitacao.getInt("qtd_minima_tipo_solicitacao")
                                    }

                                    if (jsonSolicitacao.has("url_imagem_tipo_solicitacao")){
                                        solicitacao.tipoSolicitacao!!.urlImagem = jsonSolicitacao.getString("url_imagem_tipo_solicitacao")
                                    }

                                    if (jsonSolicitacao.has("valor_produto_tipo_solicitacao")){
                                        // BigDecimal keeps the decimal value exact, e.g. "19.90"
                                        // stays 19.90. An empty string leaves it unset; a non-numeric string throws.
                                        val strValorProduto:String = jsonSolicitacao.getString("valor_produto_tipo_solicitacao")
                                        if (!TextUtils.isEmpty(strValorProduto)){
                                            solicitacao.tipoSolicitacao!!.valorProduto = BigDecimal(strValorProduto)
                                        }
                                    }

                                    if (jsonSolicitacao.has("observacao_fabrica")){
                                        solicitacao.tipoSolicitacao!!.observacaoFabrica = jsonSolicitacao.getString("observacao_fabrica")
                                    }

                                }
                            }

                            // The category is built whenever its id key exists, independently of
                            // whether a type was built. getLong throws if the id is not numeric.
                            if (jsonSolicitacao.has("id_categoria_tipo_solicitacao")){
                                solicitacao.categoria = CategoriasTiposSolicitacoes()
                                solicitacao.categoria!!.idCategoriaTipoSolicitacao = jsonSolicitacao.getLong("id_categoria_tipo_solicitacao")

                                if(jsonSolicitacao.has("titulo_categoria")){
                                    solicitacao.categoria!!.titulo = jsonSolicitacao.getString("titulo_categoria")
                                }

                                if (jsonSolicitacao.has("tipo_categoria")){
                                    solicitacao.categoria!!.tipo = jsonSolicitacao.getString("tipo_categoria")
                                }
                            }

                            if (jsonSolicitacao.has("anexos")){

                                // Attachments are read only when the request has an "anexos"
                                // array, and each is kept only when id_solicitacao_anexo is
                                // non-empty. Others are skipped without error.
                                val jsonAnexos = jsonSolicitacao.getJSONArray("anexos")

                                for (pos3 in 0..(jsonAnexos.length()-1)){

                                    val jsonAnexo = jsonAnexos.getJSONObject(pos3)

                                    if (jsonAnexo.has("id_solicitacao_anexo")){

                                        val idAnexo: String = jsonAnexo.getString("id_solicitacao_anexo")

                                        if (!TextUtils.isEmpty(idAnexo)) {

                                            var anexo:SolicitacaoAnexo = SolicitacaoAnexo()
                                            // Copies the parent's id, which works only because
                                            // id_solicitacao_usuario was read earlier in this
                                            // loop. Reordering those steps would leave attachments
                                            // with the default id.
                                            anexo.idSolicitacao = solicitacao.idSolicitacao
                                            anexo.idSolicitacaoAnexo = java.lang.Long.parseLong(idAnexo)

                                            if (jsonAnexo.has("url_arquivo")){
                                                anexo.urlAnexo = jsonAnexo.getString("url_arquivo")
                                            }

                                            if (jsonAnexo.has("extensao")){
                                                anexo.extensao = jsonAnexo.getString("extensao")
                                            }

                                            if (jsonAnexo.has("mimetype")){
                                                anexo.mimeType = jsonAnexo.getString("mimetype")
                                            }

                                            solicitacao.anexos.add(anexo)
                                        }
                                    }

                                }

                            }



                            // The request is added only after all its parts parse. An exception
                            // anywhere in the loop drops every request, including those already
                            // built.
                            solicitacoes.add(solicitacao)
                        }

                    }

                    // codigo and mensagem are required keys read after the loop. If either is
                    // missing, the reply goes to the catch and obj is never set.
                    mensagem.codigo = resultado.getInt("codigo")
                    mensagem.mensagem = resultado.getString("mensagem")
                    mensagem.obj = solicitacoes

                }catch (e:Exception){
                    e.printStackTrace()
                    mensagem.codigo = 2
                    mensagem.mensagem = e.localizedMessage
                }

            }else{
                mensagem.codigo = 2
                mensagem.mensagem = context.getString(R.string.nao_ha_conexao_com_internet)
            }

            return mensagem


        }

        /**
         * Sends one new request and its files. The request data travels as p_json from
         * solicitacao.toJSON(); the files go in a separate map. Only codigo and mensagem are
         * filled in; obj is not set.
         */
        fun insertSolicitacao(context: Context ,solicitacao:Solicitacao, arquivos:ArrayList<File>):TranslateMessage {

            var mensagem:TranslateMessage =  TranslateMessage()

            var factory = WebServiceFactory()

            if (factory.isInternetDisponivel(context)){

                try {

                    var shared = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

                    // Uses Const.getRawUrl as its base, whereas getSolicitacoes uses Const.getUrl.
                    val url = Const.getRawUrl + context.getString(R.string.ws_salva_solicitacao)

                    var params = HashMap<String, String>()

                    params.put("p_chave", context.getString(R.string.ws_chave))
                    params.put("p_id_usuario", shared.getInt(Keys.USUARIO.ID_USUARIO, -1).toString())
                    params.put("p_json", solicitacao.toJSON().toString())
                    params.put("p_udid", Dispositivo.getUDID(context))
                    params.put("p_modelo", Dispositivo.getModelo())
                    params.put("p_app_id",Dispositivo.getAppID(context))
                    params.put("p_os",Dispositivo.getOS())
                    params.put("p_versao_os",Dispositivo.getVersaoOS())
                    params.put("p_versao_app",Dispositivo.getVersaoApp(context))
                    params.put("p_assinatura"," ")

                    // file name -> file path of each attachment to upload
                    var mapArquivos:HashMap<String,String> = HashMap()

                    // The map is keyed by file name, so two files with the same name in different
                    // folders collapse to one entry, and the later path in the list wins. An empty
                    // list sends an empty map.
                    if (!arquivos.isEmpty()){
                        for (pos in 0..(arquivos.size-1)){
                            mapArquivos.put(arquivos.get(pos).getName(),arquivos.get(pos).getPath())
                        }
                    }

                    // The three-argument postString receives the file map alongside the form
                    // fields.
                    val json = factory.postString(url, params, mapArquivos)

                    val resultado = JSONObject(json)

                    // Only the status fields are read from the reply. A missing key throws and
                    // gives codigo 2 even when the server stored the request.
                    mensagem.codigo = resultado.getInt("codigo")
                    mensagem.mensagem = resultado.getString("mensagem")

                }catch (e:Exception){
                    e.printStackTrace()
                    mensagem.codigo = 2
                    mensagem.mensagem = e.localizedMessage
                }

            }else{
                mensagem.codigo = 2
                mensagem.mensagem = context.getString(R.string.nao_ha_conexao_com_internet)
            }

            return mensagem

        }

    }

}
