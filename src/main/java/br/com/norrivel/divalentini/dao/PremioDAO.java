/*
 * Fetches a list of items priced in points together with the user's point balance, and submits a
 * request for one item, either plain or with a size. Each method checks connectivity through
 * WebServiceFactory, then fills a form map with the app key, the user id and six device fields
 * from Dispositivo. It posts the map to Const.getUrl joined to an endpoint string resource and
 * parses the JSON reply. Every outcome becomes a TranslateMessage: the server's codigo and
 * mensagem when the reply parses, or code 2 with a local string when the device is offline or the
 * JSON lacks a field that is read. Nothing is kept between calls, so the methods need no set-up
 * and can run in any order.
 */
package br.com.norrivel.divalentini.dao;

import android.content.Context;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.factory.WebServiceFactory;
import br.com.norrivel.divalentini.helper.Const;
import br.com.norrivel.divalentini.helper.Dispositivo;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.Premio;
import br.com.norrivel.divalentini.model.Usuario;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields; each method creates its own WebServiceFactory, so one instance can serve any
 * number of calls.
 */
public class PremioDAO {
    /**
     * On code 0 the data is a two-element Object[]: index 0 is the List<Premio>, index 1 the
     * Usuario built from the usuario object, so callers must cast by position. Any other code
     * passes the server's codigo and mensagem through, plus mensagemdesenvolvedor when the reply
     * has it.
     */
    public TranslateMessage getPremios(Context context, int idUsuario) {
        WebServiceFactory wsf = new WebServiceFactory();
        TranslateMessage info;
        // When offline, no request is built at all and the else branch returns code 2 with the
        // no-connection string.
        if(wsf.isInternetDisponivel(context)) {
            String url = Const.getUrl;
            String endPoint = context.getString(R.string.ws_premios);
            HashMap<String, String> parametros = new HashMap<>();
            // The key and the six device fields are sent the same way by every method in both
            // DAOs; insertion order does not matter in a HashMap.
            parametros.put("p_chave", context.getString(R.string.ws_chave));
            parametros.put("p_id_usuario", Integer.toString(idUsuario));
            parametros.put("p_udid", Dispositivo.getUDID(context));
            parametros.put("p_modelo", Dispositivo.getModelo());
            parametros.put("p_app_id", Dispositivo.getAppID(context));
            parametros.put("p_os", Dispositivo.getOS());
            parametros.put("p_versao_os", Dispositivo.getVersaoOS());
            parametros.put("p_versao_app", Dispositivo.getVersaoApp(context));
            // The reply string goes straight to the JSONObject constructor; text that is not a
            // JSON object, or an object without an integer codigo, ends in the catch with code 2.
            String jsonStr = wsf.postString(url + endPoint, parametros);
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                int codigo = jsonObj.getInt("codigo");
                if(codigo == 0) {
                    JSONArray jsonPremios = jsonObj.getJSONArray("premios");
                    // Both premios and usuario are required on success; a missing key throws, so
                    // the caller gets code 2 instead of a partial result.
                    JSONObject dadosUsuario = jsonObj.getJSONObject("usuario");
                    List<Premio> listaPremios = new ArrayList<>();
                    Usuario usuario = new Usuario();
                    usuario.setId(dadosUsuario.getInt("id_usuario"));
                    usuario.setNome(dadosUsuario.getString("nome"));
                    usuario.setPontos(dadosUsuario.getInt("pontos"));
                    for(int i = 0; i < jsonPremios.length(); i++) {
                        JSONObject jsonPremio = jsonPremios.getJSONObject(i);
                        Premio premio = new Premio();
                        premio.setId(jsonPremio.getInt("id_premio"));
                        premio.setNome(jsonPremio.getString("nome"));
                        premio.setPontos(jsonPremio.getInt("pontos"));
                        premio.setQuantidade(jsonPremio.getInt("quantidade"));
                        // Only the exact text "1" sets the size flag; "0" or any other value
                        // leaves it false.
                        premio.setUsaTamanho(jsonPremio.getString("informa_tamanho").equals("1"));
                        // The image URL is the display-image endpoint with the key as the first
                        // query value, and link_imagem is appended right after the key with no
                        // separator inserted here.
                        premio.setImagem(Const.getUrl + context.getString(R.string.ws_display_img) + "?p_chave=" + context.getString(R.string.ws_chave) + jsonPremio.getString("link_imagem"));
                        listaPremios.add(premio);
                    }
                    Object[] dados = { listaPremios, usuario };
                    // mensagem is read only after every item has parsed, so one malformed item
                    // drops the whole list and the call returns code 2.
                    info = new TranslateMessage(0, jsonObj.getString("mensagem"), null, dados);
                } else {
                    info = new TranslateMessage(jsonObj.getInt("codigo"), jsonObj.getString("mensagem"));
                    if(jsonObj.has("mensagemdesenvolvedor"))
                        info.setMensagemDesenvolvedor(jsonObj.getString("mensagemdesenvolvedor"));
                }
            }catch(JSONException e) {
                // The JSONException text travels as a third field, apart from the user-facing
                // string.
                info = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
            }
        } else
            info = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        return info;
    }

    /**
     * Sends the item id as p_id_premio; the result carries no data, so callers read success from
     * codigo alone.
     */
    public TranslateMessage solicitaPremio(Context context, int idUsuario, int id) {
        WebServiceFactory wsf = new WebServiceFactory();
        TranslateMessage info;
        if(wsf.isInternetDisponivel(context)) {
            String url = Const.getUrl;
            String endPoint = context.getString(R.string.ws_solicita_premio);
            HashMap<String, String> parametros = new HashMap<>();
            parametros.put("p_chave", context.getString(R.string.ws_chave));
            parametros.put("p_id_usuario", Integer.toString(idUsuario));
            parametros.put("p_id_premio", Integer.toString(id));
            parametros.put("p_udid", Dispositivo.getUDID(context));
            parametros.put("p_modelo", Dispositivo.getModelo());
            parametros.put("p_app_id", Dispositivo.getAppID(context));
            parametros.put("p_os", Dispositivo.getOS());
            parametros.put("p_versao_os", Dispositivo.getVersaoOS());
            parametros.put("p_versao_app", Dispositivo.getVersaoApp(context));
            String jsonStr = wsf.postString(url + endPoint, parametros);
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                int codigo = jsonObj.getInt("codigo");
                // codigo is passed through whatever its value, with no branch on success as in
                // getPremios.
                info = new TranslateMessage(codigo, jsonObj.getString("mensagem"));
                // has() guards the optional field, because getString on a missing key would throw
                // and turn a server reply into code 2.
                if(jsonObj.has("mensagemdesenvolvedor"))
                    info.setMensagemDesenvolvedor(jsonObj.getString("mensagemdesenvolvedor"));
            }catch(JSONException e) {
                info = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
            }
        } else
            info = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        return info;
    }

    /**
     * Same request as solicitaPremio plus p_tamanho, posted to its own endpoint; tamanho goes into
     * the map unchanged.
     */
    public TranslateMessage solicitaPremioTam(Context context, int idUsuario, int id, String tamanho) {
        WebServiceFactory wsf = new WebServiceFactory();
        TranslateMessage info;
        if(wsf.isInternetDisponivel(context)) {
            String url = Const.getUrl;
            String endPoint = context.getString(R.string.ws_solicita_premio_tam);
            HashMap<String, String> parametros = new HashMap<>();
            parametros.put("p_chave", context.getString(R.string.ws_chave));
            parametros.put("p_id_usuario", Integer.toString(idUsuario));
            parametros.put("p_id_premio", Integer.toString(id));
            parametros.put("p_tamanho", tamanho);
            parametros.put("p_udid", Dispositivo.getUDID(context));
            parametros.put("p_modelo", Dispositivo.getModelo());
            parametros.put("p_app_id", Dispositivo.getAppID(context));
            parametros.put("p_os", Dispositivo.getOS());
            parametros.put("p_versao_os", Dispositivo.getVersaoOS());
            parametros.put("p_versao_app", Dispositivo.getVersaoApp(context));
            String jsonStr = wsf.postString(url + endPoint, parametros);
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                int codigo = jsonObj.getInt("codigo");
                info = new TranslateMessage(codigo, jsonObj.getString("mensagem"));
                if(jsonObj.has("mensagemdesenvolvedor"))
                    info.setMensagemDesenvolvedor(jsonObj.getString("mensagemdesenvolvedor"));
            }catch(JSONException e) {
                info = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
            }
        } else
            info = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        return info;
    }
}
