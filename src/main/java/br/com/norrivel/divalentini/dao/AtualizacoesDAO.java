/*
 * Fetches a user's update counts from a web service and wraps the outcome in a TranslateMessage.
 * getAtualizacoesMain checks connectivity, posts the user id, a resource key and device details,
 * parses the JSON reply, and builds one Atualizacoes object per element of the "atualizacoes"
 * array. No connection or a JSONException gives code 2, while any other non-zero server code is
 * passed through with the server's message.
 */
package br.com.norrivel.divalentini.dao;

import android.content.Context;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.factory.WebServiceFactory;
import br.com.norrivel.divalentini.helper.Const;
import br.com.norrivel.divalentini.helper.Dispositivo;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.Atualizacoes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtualizacoesDAO {

    public static TranslateMessage getAtualizacoesMain(Context contextBase, int id_usuario) {

        TranslateMessage translateMsg;
        JSONObject jsonObj;

        WebServiceFactory webServiceFactory = new WebServiceFactory();

        // Without connectivity no request is sent and the caller gets code 2 with a no-connection
        // message.
        if (webServiceFactory.isInternetDisponivel(contextBase)) {

            String enderecoServidor = Const.getUrl;
            String nomeServico = contextBase.getString(R.string.ws_atualizacoes);

            HashMap<String, String> parametros = new HashMap<>();
            parametros.put("p_chave", contextBase.getString(R.string.ws_chave));
            parametros.put("p_id_usuario", Integer.toString(id_usuario));
            parametros.put("p_udid", Dispositivo.getUDID(contextBase));
            parametros.put("p_modelo", Dispositivo.getModelo());
            parametros.put("p_app_id", Dispositivo.getAppID(contextBase));
            parametros.put("p_os", Dispositivo.getOS());
            parametros.put("p_versao_os", Dispositivo.getVersaoOS());
            parametros.put("p_versao_app", Dispositivo.getVersaoApp(contextBase));

            // The URL is the base address from Const followed by the service name read from string
            // resources.
            String strJson = webServiceFactory.postString(enderecoServidor + nomeServico,
                    parametros);

            try {

                jsonObj = new JSONObject(strJson);
                int codigo = jsonObj.getInt("codigo");

                // Only code 0 reads the array; the list and the server message go into the
                // four-argument TranslateMessage.
                if (codigo == 0) {
                    JSONArray jsonArray = jsonObj.getJSONArray("atualizacoes");
                    List<Atualizacoes> lstAtualizacoes = new ArrayList<Atualizacoes>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonAtu = jsonArray.getJSONObject(i);
                        // id_categoria is optional, so {"tipo":"x","quantidade":3} stores category
                        // -1; a missing tipo or quantidade throws JSONException and discards the
                        // whole list.
                        Atualizacoes atual = new Atualizacoes(jsonAtu.getString("tipo"), jsonAtu.getInt("quantidade"),
                                jsonAtu.has("id_categoria") == true ? jsonAtu.getInt("id_categoria") : -1);
                        lstAtualizacoes.add(atual);
                    }

                    translateMsg = new TranslateMessage(0, jsonObj.getString("mensagem"), null, lstAtualizacoes);

                } else {
                    translateMsg = new TranslateMessage(codigo, jsonObj.getString("mensagem"));
                    // The developer message is optional and attached only on non-zero codes.
                    if (jsonObj.has("mensagemdesenvolvedor"))
                        translateMsg.setMensagemDesenvolvedor(jsonObj.getString("mensagemdesenvolvedor"));
                }
            } catch (JSONException e) {
                // The exception text is kept as the third argument beside the localized message.
                translateMsg = new TranslateMessage(2, contextBase.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
            }

        } else {
            translateMsg =
                    new TranslateMessage(2, contextBase.getString(R.string.nao_ha_conexao_com_internet));
        }
        return translateMsg;
    }
}
