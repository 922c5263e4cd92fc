/*
 * Calls the chat web service by HTTP POST for four operations: loading the messages between two
 * users, listing the logged-in user's conversations, sending a message and marking messages as
 * read. Every method checks connectivity through WebServiceFactory first. It then fills a
 * parameter map with the service key, the operation's own values and six device values from
 * Dispositivo, posts the map and parses the JSON answer. Each outcome becomes a TranslateMessage:
 * code 0 on success (with a payload from the send and list calls), the server's own code and
 * message otherwise, or code 2 when there is no connection or the answer can't be read. The two
 * list methods also collect the ids of received messages that have no read date.
 */
package br.com.norrivel.divalentini.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.factory.WebServiceFactory;
import br.com.norrivel.divalentini.helper.Const;
import br.com.norrivel.divalentini.helper.Dispositivo;
import br.com.norrivel.divalentini.helper.Keys;
import br.com.norrivel.divalentini.helper.StringUtils;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.Mensagem;
import br.com.norrivel.divalentini.model.Usuario;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe utilizada para trabalhar com mensgens
 *
 */

public class MensagemDAO {

    /**
     * busca as mensagens trocadas entre dois usuarios e os ids das mensagens nao lidas
     *
     * @param context
     * @param idUsuario
     * @param idUsuarioDestinatario
     * @param idUltimaMensagem
     * @param asc
     * @return
     */
    public static TranslateMessage getMensagens(final Context context, final int idUsuario, final int idUsuarioDestinatario, int idUltimaMensagem, boolean asc) {
        // On success the result holds code 0 and an Object[] payload: index 0 is the
        // List<Mensagem>, index 1 the List<Integer> of unread ids and index 2 a Boolean online
        // flag, so callers must cast by position.
        TranslateMessage translateMessage;
        WebServiceFactory webServiceFactory = new WebServiceFactory();

        // With no connection nothing is sent and the method returns code 2 at once.
        if (webServiceFactory.isInternetDisponivel(context)) {
            String url = Const.getUrl + context.getString(R.string.ws_mensagens);
            HashMap<String, String> parametros = new HashMap<>();
            parametros.put("p_chave", context.getString(R.string.ws_chave));
            parametros.put("p_id_usuario", Integer.toString(idUsuario));
            parametros.put("p_id_usuario_destinatario", Integer.toString(idUsuarioDestinatario));
            if (idUltimaMensagem != -1) {
                parametros.put("p_id_ultima_mensagem", Integer.toString(idUltimaMensagem));
            } else {
                parametros.put("p_id_ultima_mensagem", Integer.toString(idUltimaMensagem));
            }
            // The asc flag travels as "1" for true and "0" for false.
            parametros.put("p_asc", Integer.toString((asc) ? 1 : 0));
            // These six device values are sent with every request in this class and are copied
            // below into each image URL, so both requests describe the same device.
            parametros.put("p_udid", Dispositivo.getUDID(context));
            parametros.put("p_modelo", Dispositivo.getModelo());
            parametros.put("p_app_id", Dispositivo.getAppID(context));
            parametros.put("p_os", Dispositivo.getOS());
            parametros.put("p_versao_os", Dispositivo.getVersaoOS());
            parametros.put("p_versao_app", Dispositivo.getVersaoApp(context));

            String resultado = null;

            try {
                // A missing key such as "remetente", "login" or "online" fails the whole list and
                // returns code 2, with no partial result; so does a failed request, whose answer
                // is null.
                resultado = webServiceFactory.postString(url, parametros);
                JSONObject response = new JSONObject(resultado);

                // Only code 0 reads the "mensagens" array; any other code passes the server's own
                // code and text through.
                if (response.getInt("codigo") == 0) {
                    JSONArray jsonArray = response.getJSONArray("mensagens");
                    List<Mensagem> mensagens = new ArrayList<>();
                    List<Integer> mensagensId = new ArrayList<>();

                    // Messages are added in the order the server returns them; an empty array
                    // gives two empty lists and still code 0.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonMensagem = jsonArray.getJSONObject(i);
                        JSONObject jsonRemetente = jsonMensagem.getJSONObject("remetente");
                        JSONObject jsonDestinatario = jsonMensagem.getJSONObject("destinatario");

                        Usuario remetente = new Usuario();
                        remetente.setId(jsonRemetente.getInt("id_usuario"));
                        remetente.setNome(jsonRemetente.getString("nome"));
                        remetente.setLogin(jsonRemetente.getString("login"));

                        // Builds a GET address for the sender's picture: p_valor is the sender's
                        // id and p_id_usuario is the user asking. Uri.Builder encodes each query
                        // value, so device strings with spaces stay valid.
                        String urlImgRemetente = Uri.parse(Const.getUrl + context.getString(R.string.ws_display_img)).buildUpon().
                                appendQueryParameter("p_chave", parametros.get("p_chave")).
                                appendQueryParameter("p_tbl", "usuarios").
                                appendQueryParameter("p_campo", "id_usuario").
                                appendQueryParameter("p_valor", remetente.getId() + "").
                                appendQueryParameter("p_id_usuario", idUsuario + "").
                                appendQueryParameter("p_udid", parametros.get("p_udid")).
                                appendQueryParameter("p_modelo", parametros.get("p_modelo")).
                                appendQueryParameter("p_app_id", parametros.get("p_app_id")).
                                appendQueryParameter("p_os", parametros.get("p_os")).
                                appendQueryParameter("p_versao_os", parametros.get("p_versao_os")).
                                appendQueryParameter("p_versao_app", parametros.get("p_versao_app")).build().toString();
                        remetente.setImagem(urlImgRemetente);

                        Usuario destinatario = new Usuario();
                        destinatario.setId(jsonDestinatario.getInt("id_usuario"));
                        destinatario.setNome(jsonDestinatario.getString("nome"));
                        destinatario.setLogin(jsonDestinatario.getString("login"));

                        // The same address as for the sender, but p_valor is the recipient's id,
                        // so each Usuario gets its own picture URL.
                        String urlImgDestinatario = Uri.parse(Const.getUrl + context.getString(R.string.ws_display_img)).buildUpon().
                                appendQueryParameter("p_chave", parametros.get("p_chave")).
                                appendQueryParameter("p_tbl", "usuarios").
                                appendQueryParameter("p_campo", "id_usuario").
                                appendQueryParameter("p_valor", destinatario.getId() + "").
                                appendQueryParameter("p_id_usuario", idUsuario + "").
                                appendQueryParameter("p_udid", parametros.get("p_udid")).
                                appendQueryParameter("p_modelo", parametros.get("p_modelo")).
                                appendQueryParameter("p_app_id", parametros.get("p_app_id")).
                                appendQueryParameter("p_os", parametros.get("p_os")).
                                appendQueryParameter("p_versao_os", parametros.get("p_versao_os")).
                                appendQueryParameter("p_versao_app", parametros.get("p_versao_app")).build().toString();
                        destinatario.setImagem(urlImgDestinatario);

                        Mensagem mensagem = new Mensagem();
                        mensagem.setId(jsonMensagem.getInt("id_mensagem"));
                        mensagem.setRemetente(remetente);
                        mensagem.setDestinatario(destinatario);
                        mensagem.setMensagem(jsonMensagem.getString("mensagem"));
                        // Send and read dates are kept as the strings the server sends; they are
                        // not parsed.
                        mensagem.setEnvio(jsonMensagem.getString("data_insercao"));
                        mensagem.setLeitura(jsonMensagem.getString("data_leitura"));

                        // A message counts as unread only if it has no read date and was not sent
                        // by idUsuario; with idUsuario 5, a message from 7 with an empty
                        // data_leitura is added, while one from 5 is not.
                        if (TextUtils.isEmpty(mensagem.getLeitura()) && remetente.getId() != idUsuario) {
                            mensagensId.add(mensagem.getId());
                        }

                        mensagens.add(mensagem);
                    }

                    // The online flag is true only when the server's "online" string is exactly
                    // "1"; "0" or any other text gives false.
                    translateMessage = new TranslateMessage(0, context.getString(R.string.resultado_busca), null, new Object[]{mensagens, mensagensId, response.getString("online").equals("1")});
                } else {
                    // The server's code and text are used as they are; only the local failures
                    // below use the fixed code 2.
                    translateMessage = new TranslateMessage(response.getInt("codigo"), response.getString("mensagem"));

                    // The developer message is optional and is set only when the answer carries
                    // it.
                    if (response.has("mensagemdesenvolvedor")) {
                        translateMessage.setMensagemDesenvolvedor(response.getString("mensagemdesenvolvedor"));
                    }

                }
            } catch (JSONException | NullPointerException e) {
                // Parse failures and null references end here, with code 2, a fixed user text and
                // the exception message as the developer detail.
                translateMessage = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
            }
        } else {
            // Nao ha Internet, entao avisa o usuario
            translateMessage = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return translateMessage;
    }

    /**
     * busca as conversas do usuario logado e os ids das mensagens nao lidas
     *
     * @param context
     * @return
     */
    public static TranslateMessage getConversas(final Context context) {
        // Returns the same three-part Object[] payload as getMensagens, but each Mensagem stands
        // for one conversation and carries a message count.
        TranslateMessage translateMessage;
        WebServiceFactory webServiceFactory = new WebServiceFactory();

        if (webServiceFactory.isInternetDisponivel(context)) {
            String url = Const.getUrl + context.getString(R.string.ws_busca_conversas);

            SharedPreferences preferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE);
            // The user id comes from the "properties_keys" preferences rather than a parameter;
            // with no stored id it is -1, and "-1" is still sent.
            int idUsuario = preferences.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1);

            HashMap<String, String> parametros = new HashMap<>();
            parametros.put("p_chave", context.getString(R.string.ws_chave));
            parametros.put("p_id_usuario", Integer.toString(idUsuario));
            parametros.put("p_udid", Dispositivo.getUDID(context));
            parametros.put("p_modelo", Dispositivo.getModelo());
            parametros.put("p_app_id", Dispositivo.getAppID(context));
            parametros.put("p_os", Dispositivo.getOS());
            parametros.put("p_versao_os", Dispositivo.getVersaoOS());
            parametros.put("p_versao_app", Dispositivo.getVersaoApp(context));

            String resultado = null;

            try {
                resultado = webServiceFactory.postString(url, parametros);
                JSONObject response = new JSONObject(resultado);

                if (response.getInt("codigo") == 0) {
                    JSONArray jsonArray = response.getJSONArray("mensagens");
                    List<Mensagem> mensagens = new ArrayList<>();
                    List<Integer> mensagensId = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonMensagem = jsonArray.getJSONObject(i);
                        JSONObject jsonRemetente = jsonMensagem.getJSONObject("remetente");
                        JSONObject jsonDestinatario = jsonMensagem.getJSONObject("destinatario");

                        Usuario remetente = new Usuario();
                        remetente.setId(jsonRemetente.getInt("id_usuario"));
                        remetente.setNome(jsonRemetente.getString("nome"));
                        remetente.setLogin(jsonRemetente.getString("login"));
                        // Here the department is read for both users as well, so an answer without
                        // "departamento" fails as a parse error.
                        remetente.setDepartamento(jsonRemetente.getString("departamento"));

                        String urlImgRemetente = Uri.parse(Const.getUrl + context.getString(R.string.ws_display_img)).buildUpon().
                                appendQueryParameter("p_chave", parametros.get("p_chave")).
                                appendQueryParameter("p_tbl", "usuarios").
                                appendQueryParameter("p_campo", "id_usuario").
                                appendQueryParameter("p_valor", remetente.getId() + "").
                                appendQueryParameter("p_id_usuario", idUsuario + "").
                                appendQueryParameter("p_udid", parametros.get("p_udid")).
                                appendQueryParameter("p_modelo", parametros.get("p_modelo")).
                                appendQueryParameter("p_app_id", parametros.get("p_app_id")).
                                appendQueryParameter("p_os", parametros.get("p_os")).
                                appendQueryParameter("p_versao_os", parametros.get("p_versao_os")).
                                appendQueryParameter("p_versao_app", parametros.get("p_versao_app")).build().toString();
                        remetente.setImagem(urlImgRemetente);

                        Usuario destinatario = new Usuario();
                        destinatario.setId(jsonDestinatario.getInt("id_usuario"));
                        destinatario.setNome(jsonDestinatario.getString("nome"));
                        destinatario.setLogin(jsonDestinatario.getString("login"));
                        destinatario.setDepartamento(jsonDestinatario.getString("departamento"));


                        // Same picture address as for the sender, keyed on the recipient's id.
                        String urlImgDestinatario = Uri.parse(Const.getUrl + context.getString(R.string.ws_display_img)).buildUpon().
                                appendQueryParameter("p_chave", parametros.get("p_chave")).
                                appendQueryParameter("p_tbl", "usuarios").
                                appendQueryParameter("p_campo", "id_usuario").
                                appendQueryParameter("p_valor", destinatario.getId() + "").
                                appendQueryParameter("p_id_usuario", idUsuario + "").
                                appendQueryParameter("p_udid", parametros.get("p_udid")).
                                appendQueryParameter("p_modelo", parametros.get("p_modelo")).
                                appendQueryParameter("p_app_id", parametros.get("p_app_id")).
                                appendQueryParameter("p_os", parametros.get("p_os")).
                                appendQueryParameter("p_versao_os", parametros.get("p_versao_os")).
                                appendQueryParameter("p_versao_app", parametros.get("p_versao_app")).build().toString();
                        destinatario.setImagem(urlImgDestinatario);

                        Mensagem mensagem = new Mensagem();
                        mensagem.setId(jsonMensagem.getInt("id_mensagem"));
                        mensagem.setRemetente(remetente);
                        mensagem.setDestinatario(destinatario);
                        mensagem.setMensagem(jsonMensagem.getString("mensagem"));
                        mensagem.setEnvio(jsonMensagem.getString("data_insercao"));
                        mensagem.setLeitura(jsonMensagem.getString("data_leitura"));
                        // The conversation size is stored under the extra key "qtdMensagens";
                        // readers must use that exact key.
                        mensagem.setExtra("qtdMensagens", jsonMensagem.getInt("qtd_mensagens"));

                        // Same unread rule as getMensagens, but measured against the id from
                        // preferences; if that id is -1, every message with no read date counts as
                        // unread.
                        if (TextUtils.isEmpty(mensagem.getLeitura()) && remetente.getId() != idUsuario) {
                            mensagensId.add(mensagem.getId());
                        }

                        mensagens.add(mensagem);
                    }

                    // Unlike getMensagens, a missing "online" key is tolerated here and gives
                    // false.
                    translateMessage = new TranslateMessage(0, context.getString(R.string.resultado_busca), null, new Object[]{mensagens, mensagensId, (response.has("online") && response.getString("online").equals("1"))});
                } else {
                    translateMessage = new TranslateMessage(response.getInt("codigo"), response.getString("mensagem"));

                    if (response.has("mensagemdesenvolvedor")) {
                        translateMessage.setMensagemDesenvolvedor(response.getString("mensagemdesenvolvedor"));
                    }

                }
            } catch (JSONException e) {
                // Only JSONException is caught in this method; the result is code 2 with the
                // exception message.
                translateMessage = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
            }
        } else {
            // Nao ha Internet, entao avisa o usuario
            translateMessage = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return translateMessage;
    }

    /**
     * envia uma mensagem ao destinatario
     *
     * @param context
     * @param idRemetente
     * @param idDestinatario
     * @param mensagem
     * @return
     */
    public TranslateMessage enviaMensagem(final Context context, final int idRemetente, final int idDestinatario, final String mensagem) {
        // Unlike the two list methods this is an instance method, so callers need a MensagemDAO
        // object. On success the payload is a single Mensagem instead of an array.
        TranslateMessage translateMessage;
        WebServiceFactory webServiceFactory = new WebServiceFactory();

        if (webServiceFactory.isInternetDisponivel(context)) {
            String url = Const.getUrl + context.getString(R.string.ws_envia_mensagem);
            HashMap<String, String> parametros = new HashMap<>();
            parametros.put("p_chave", context.getString(R.string.ws_chave));
            parametros.put("p_id_usuario", Integer.toString(idRemetente));
            parametros.put("p_id_usuario_destinatario", Integer.toString(idDestinatario));
            // The text is sent as given; nothing here checks it for empty or null.
            parametros.put("p_mensagem", mensagem);
            parametros.put("p_udid", Dispositivo.getUDID(context));
            parametros.put("p_modelo", Dispositivo.getModelo());
            parametros.put("p_app_id", Dispositivo.getAppID(context));
            parametros.put("p_os", Dispositivo.getOS());
            parametros.put("p_versao_os", Dispositivo.getVersaoOS());
            parametros.put("p_versao_app", Dispositivo.getVersaoApp(context));

            String resultado = null;

            try {
                resultado = webServiceFactory.postString(url, parametros);
                JSONObject response = new JSONObject(resultado);

                // The returned Mensagem is built from local values: only its id comes from the
                // answer, the sender has only its id set and the recipient Usuario is left with no
                // fields set.
                if (response.getInt("codigo") == 0) {
                    Usuario remetente = new Usuario();
                    remetente.setId(idRemetente);
                    Usuario destinatario = new Usuario();
                    Mensagem msg = new Mensagem();
                    msg.setId(response.getInt("id_mensagem"));
                    msg.setDestinatario(destinatario);
                    msg.setRemetente(remetente);
                    msg.setMensagem(mensagem);

                    // The success text is a fixed literal, not a string resource like the other
                    // messages.
                    translateMessage = new TranslateMessage(0, "Mensagem enviada!", null, msg);
                } else {
                    translateMessage = new TranslateMessage(response.getInt("codigo"), response.getString("mensagem"));

                    if (response.has("mensagemdesenvolvedor")) {
                        translateMessage.setMensagemDesenvolvedor(response.getString("mensagemdesenvolvedor"));
                    }

                }
            } catch (JSONException e) {
                translateMessage = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
            }
        } else {
            // Nao ha Internet, entao avisa o usuario
            translateMessage = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return translateMessage;
    }

    /**
     * Marks the given message ids as read for idUsuario. It has no payload; the result only holds
     * the server's code and message.
     */
    public TranslateMessage leMensagens(final Context context, final int idUsuario, int[] mensagens) {
        TranslateMessage translateMessage;
        WebServiceFactory webServiceFactory = new WebServiceFactory();

        if (webServiceFactory.isInternetDisponivel(context)) {
            String url = Const.getUrl + context.getString(R.string.ws_le_mensagem);
            HashMap<String, String> parametros = new HashMap<>();
            parametros.put("p_chave", context.getString(R.string.ws_chave));
            parametros.put("p_id_usuario", Integer.toString(idUsuario));
            // The ids go in one field, joined by StringUtils with "," as the separator.
            parametros.put("p_mensagens", StringUtils.INSTANCE.join(mensagens, ","));
            parametros.put("p_udid", Dispositivo.getUDID(context));
            parametros.put("p_modelo", Dispositivo.getModelo());
            parametros.put("p_app_id", Dispositivo.getAppID(context));
            parametros.put("p_os", Dispositivo.getOS());
            parametros.put("p_versao_os", Dispositivo.getVersaoOS());
            parametros.put("p_versao_app", Dispositivo.getVersaoApp(context));

            String resultado = null;

            try {
                resultado = webServiceFactory.postString(url, parametros);
                JSONObject response = new JSONObject(resultado);
                // Every code the server returns, 0 included, is copied unchanged, so callers check
                // getInt of the result code themselves.
                translateMessage = new TranslateMessage(response.getInt("codigo"), response.getString("mensagem"));

                if (response.has("mensagemdesenvolvedor")) {
                    translateMessage.setMensagemDesenvolvedor(response.getString("mensagemdesenvolvedor"));
                }
            } catch (JSONException e) {
                translateMessage = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
            }
        } else {
            // Nao ha Internet, entao avisa o usuario
            translateMessage = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return translateMessage;
    }
}
