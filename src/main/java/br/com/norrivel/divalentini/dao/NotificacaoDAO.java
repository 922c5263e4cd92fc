/*
 * Registers a push token with the web service and signs the request with a hash of its parameters.
 * registraPushToken checks connectivity and builds the key, token and device parameters. It adds
 * p_assinatura, computed by CriptografiaUtils from those values and a second key resource, then
 * posts the map. The JSON answer becomes a TranslateMessage: code 0, the server's code, or 2 on no
 * connection or any failure.
 */
package br.com.norrivel.divalentini.dao;

import android.content.Context;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.factory.WebServiceFactory;
import br.com.norrivel.divalentini.helper.Const;
import br.com.norrivel.divalentini.helper.CriptografiaUtils;
import br.com.norrivel.divalentini.helper.Dispositivo;
import br.com.norrivel.divalentini.helper.TranslateMessage;

import java.util.HashMap;

import org.json.JSONObject;

public class NotificacaoDAO {

    /**
     * Registra push token
     *
     * @param context
     * @param pushToken
     * @return
     */
    public static TranslateMessage registraPushToken(final Context context, final String pushToken) {
        // Unlike the message methods, a success carries only code 0 and a text, with no payload.
        TranslateMessage translateMessagem;

        WebServiceFactory webServiceFactory = new WebServiceFactory();

        if (webServiceFactory.isInternetDisponivel(context)) {
            // Building the map and the signature also sit inside the try, so an exception from
            // Dispositivo or the hash helper ends in code 2 too.
            try {
                String url = Const.getUrl + context.getString(R.string.ws_registra_push);
                HashMap<String, String> parametros = new HashMap<>();
                parametros.put("p_chave", context.getString(R.string.ws_chave));
                parametros.put("p_push_token", pushToken);
                parametros.put("p_udid", Dispositivo.getUDID(context));
                parametros.put("p_modelo", Dispositivo.getModelo());
                parametros.put("p_app_id", Dispositivo.getAppID(context));
                parametros.put("p_os", Dispositivo.getOS());
                parametros.put("p_versao_os", Dispositivo.getVersaoOS());
                parametros.put("p_versao_app", Dispositivo.getVersaoApp(context));

                // Cria assinatura para validacao
                String assinatura = parametros.get("p_chave") + parametros.get("p_push_token") +
                        parametros.get("p_udid") + parametros.get("p_modelo") + parametros.get("p_app_id") +
                        parametros.get("p_os") + parametros.get("p_versao_os") + parametros.get("p_versao_app") +
                        context.getString(R.string.ws_chave_cp_1);
                // The signature joins the key, the token and the six device values in that fixed
                // order, then the second key resource; reordering or adding a part changes the
                // hash. p_assinatura is put into the map only after hashing, so it is not part of
                // its own input.
                String hash = CriptografiaUtils.criptografaMaoUnica(assinatura, "HASH_SH1");
                parametros.put("p_assinatura", hash);

                String resultado = webServiceFactory.postString(url, parametros);
                JSONObject response = new JSONObject(resultado);

                if (response.getInt("codigo") == 0) {
                    translateMessagem = new TranslateMessage(0, context.getString(R.string.resultado_busca));
                } else {
                    translateMessagem = new TranslateMessage(response.getInt("codigo"), response.getString("mensagem"));

                    if (response.has("mensagemdesenvolvedor")) {
                        translateMessagem.setMensagemDesenvolvedor(response.getString("mensagemdesenvolvedor"));
                    }
                }
            } catch (Exception e) {
                // Any exception, including an answer that is null or not JSON, is printed and
                // reported with code 2 and its message.
                e.printStackTrace();
                translateMessagem = new TranslateMessage(2, context.getString(R.string.erro_processar_dados_servidor), e.getMessage());
            }
        } else {
            // Nao ha Internet, entao avisa o usuario
            translateMessagem = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return translateMessagem;
    }

}
