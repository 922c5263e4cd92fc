/*
 * Fetches the request types of one category from a web service and turns the JSON reply into a
 * list of TiposSolicitacoes. The single companion method first checks connectivity. It then posts
 * a form map to the service: the key, the stored user id, the category and device details. It
 * reads the "tipos_solicitacoes" array field by field, and any field an entry lacks keeps the
 * model's default. The result is returned inside a TranslateMessage: code 0 with the list as its
 * object on success, or code 2 with a message when there is no connection or any exception is
 * thrown.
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
import br.com.norrivel.divalentini.model.TiposSolicitacoes

import java.math.BigDecimal

import org.json.JSONArray
import org.json.JSONObject

class TipoSolicitacaoDAO {
    companion object {
        /**
         * Callers learn the outcome only from the returned message, because any Exception from the
         * request or the parsing is caught below and turned into code 2.
         */
        fun getTiposSolicitacoes(context: Context, idCategoria: Long): TranslateMessage {
            val msg = TranslateMessage()
            val ws = WebServiceFactory()
            // With no connection the request is never sent and the method goes straight to the
            // else branch with code 2.
            if (ws.isInternetDisponivel(context)) {
                try {
                    val sharedPreferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    var url = Const.getUrl
                    url += context.getString(R.string.ws_busca_tipos_solicitacoes)
                    val valores: HashMap<String, String> = HashMap()
                    val chave = context.getString(R.string.ws_chave)
                    valores["p_chave"] = chave
                    // If no user id was ever saved, the default -1 is sent as the text "-1".
                    valores["p_id_usuario"] = sharedPreferences.getInt(Keys.USUARIO.ID_USUARIO, -1).toString()
                    valores["p_id_categoria_tipo_solicitacao"] = idCategoria.toString()
                    valores["p_udid"] = Dispositivo.getUDID(context)
                    valores["p_modelo"] = Dispositivo.getModelo()
                    valores["p_app_id"] = Dispositivo.getAppID(context)
                    valores["p_os"] = Dispositivo.getOS()
                    valores["p_versao_os"] = Dispositivo.getVersaoOS()
                    valores["p_versao_app"] = Dispositivo.getVersaoApp(context)
                    valores["p_assinatura"] = ""
                    // The reply must be a JSON object; a reply that does not parse throws and ends
                    // in the catch.
                    val resposta = ws.postString(url, valores)
                    val jsonObjectLista = JSONObject(resposta)
                    val listaTipos: ArrayList<TiposSolicitacoes> = ArrayList()
                    // If the reply has no such array, the list stays empty and the call still
                    // reports success with code 0.
                    if(jsonObjectLista.has("tipos_solicitacoes")) {
                        val jsonArray: JSONArray = jsonObjectLista.getJSONArray("tipos_solicitacoes")
                        for (indice in 0 until jsonArray.length()) {
                            val objetoTipo: JSONObject = jsonArray.getJSONObject(indice)
                            val tipo = TiposSolicitacoes()
                            if (objetoTipo.has("id_tipo_solicitacao")) {
                                tipo.idTipoSolicitacao = objetoTipo.getLong("id_tipo_solicitacao")
                            }
                            if(objetoTipo.has("informa_cliente")) {
                                // Only the exact text "1" counts as true, so "0", "true" or any
                                // other value gives false.
                                val informaCliente = objetoTipo.getString("informa_cliente")?.equals("1") ?: false
                                tipo.informaCliente = informaCliente
                            }
                            if (objetoTipo.has("titulo")) {
                                val titulo = objetoTipo.getString("titulo")
                                tipo.titulo = titulo
                            }
                            if (objetoTipo.has("descricao")) {
                                val descricao = objetoTipo.getString("descricao")
                                tipo.descricao = descricao
                            }
                            if (objetoTipo.has("observacao_obrigatoria")) {
                                val obsObrigatoria: Boolean
                                val obsEscrita = objetoTipo.getString("observacao_obrigatoria")
                                // Same rule as informa_cliente: only "1" makes the observation
                                // mandatory.
                                obsObrigatoria = obsEscrita.equals("1")
                                tipo.observacaoObrigatoria = obsObrigatoria
                            }
                            if (objetoTipo.has("titulo_observacao")) {
                                val tituloObservacao = objetoTipo.getString("titulo_observacao")
                                tipo.tituloObservacao = tituloObservacao
                            }
                            if (objetoTipo.has("valor_produto")) {
                                val valorProduto = objetoTipo.getString("valor_produto")
                                // Built from the string so the decimal digits are kept exactly,
                                // e.g. "19.90" stays 19.90. An empty string leaves it unset; other
                                // text that is not a number throws and fails the whole lookup.
                                if (!TextUtils.isEmpty(valorProduto)) {
                                    val valor = BigDecimal(valorProduto)
                                    tipo.valorProduto = valor
                                }
                            }
                            if (objetoTipo.has("url_imagem")) {
                                val urlImagem = objetoTipo.getString("url_imagem")
                                tipo.urlImagem = urlImagem
                            }
                            // The value is read as a string so that an empty value can be skipped
                            // rather than fail.
                            if (objetoTipo.has("quantidade_maxima")) {
                                val strQuantidadeMaxima = objetoTipo.getString("quantidade_maxima")
                                if(strQuantidadeMaxima != null && !TextUtils.isEmpty(strQuantidadeMaxima)) {
                                    // parseInt throws on text such as "2.5" or "abc", which fails
                                    // the whole lookup with code 2 instead of skipping the entry.
                                    tipo.quantidadeMaxima = Integer.parseInt(strQuantidadeMaxima)
                                }
                            }
                            if (objetoTipo.has("quantidade_minima")) {
                                // org.json getInt accepts both a number and a numeric string, for
                                // example "3" gives 3. Any other value throws and fails the whole
                                // lookup.
                                tipo.quantidadeMinima = objetoTipo.getInt("quantidade_minima")
                            }
                            listaTipos.add(tipo)
                        }
                    }
                    // Code 0 marks success even when the list is empty, so callers must check the
                    // list size themselves.
                    msg.setCodigo(0)
                    msg.setMensagem(context.getString(R.string.resultado_busca))
                    msg.setObj(listaTipos)
                } catch (e: Exception) {
                    e.printStackTrace()
                    msg.setCodigo(2)
                    // The message is the exception's own localized text, which can be null for
                    // some exceptions, and no list object is set.
                    msg.setMensagem(e.localizedMessage)
                }
            }else{
                msg.setCodigo(2)
                msg.setMensagem(context.getString(R.string.nao_ha_conexao_com_internet))
            }
            return msg
        }
    }
}
