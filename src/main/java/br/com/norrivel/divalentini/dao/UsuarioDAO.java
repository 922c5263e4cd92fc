/*
 * Provides static calls between the app and a remote user web service. Each method gathers its
 * inputs into a map of string form fields, posts it through a new WebServiceFactory, parses the
 * JSON reply and wraps the outcome in a TranslateMessage. Every method first asks the factory
 * whether the network is available; if not, it returns code 2 with the no-connection string and
 * sends nothing. Replies are judged by their integer "codigo", where 0 counts as success, and
 * local parse or request failures become code 2. The private preferences file "properties_keys" is
 * the shared state: wsLogin and getPerfil write user ids, profile values and admin flags there,
 * alteraPerfilAdmin rewrites the current user id, and many other calls read those values back.
 */
package br.com.norrivel.divalentini.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.factory.WebServiceFactory;
import br.com.norrivel.divalentini.helper.Const;
import br.com.norrivel.divalentini.helper.DateUtils;
import br.com.norrivel.divalentini.helper.Dispositivo;
import br.com.norrivel.divalentini.helper.Keys;
import br.com.norrivel.divalentini.helper.StringUtils;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.Empresa;
import br.com.norrivel.divalentini.model.MetaDados;
import br.com.norrivel.divalentini.model.Perfil;
import br.com.norrivel.divalentini.model.Representada;
import br.com.norrivel.divalentini.model.Usuario;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and no fields, so calls share nothing in memory and each one builds and
 * discards its own WebServiceFactory. Any state that one call hands to a later one goes through
 * the "properties_keys" preferences, read with the key names supplied by Keys.USUARIO.INSTANCE.
 * Callers get every outcome, success or failure, as a TranslateMessage and never as an exception
 * from the paths the catch blocks cover.
 */
public class UsuarioDAO {
    /* Métodos para efetuar operações em sites/web */
    public static TranslateMessage wsLogin(Context context, String username, String password) {
        // Posts the username and password with the device description to the login endpoint. On
        // code 0 it also stores the user ids, profile values and admin flags that later calls
        // read. On any other code it returns the server's code and message, and adds
        // "mensagemdesenvolvedor" when the reply has it.
        TranslateMessage tm;
        WebServiceFactory wsf;

        wsf = new WebServiceFactory();

        // When the availability check fails, no request is built and the result is code 2 with the
        // nao_ha_conexao_com_internet string.
        if (wsf.isInternetDisponivel(context)) {
            StringBuilder url;
            HashMap<String, String> chaves;
            String result;
            JSONObject resultJson;
            JSONObject rawDados;

            url = new StringBuilder();
            // Login uses Const.getRawUrl as its base. wsExclusaoUsuario, updateUsuario,
            // uploadAvatar, preencheDados, getPerfil and getVersaoApp use it too, while the
            // remaining methods use Const.getUrl, so an endpoint resource must be paired with the
            // base its method uses.
            url.append(Const.getRawUrl);
            url.append(context.getString(R.string.ws_login));

            chaves = new HashMap<String, String>();
            // The ws_chave resource is sent as p_chave and is the first field of every request map
            // in this class.
            chaves.put("p_chave", context.getString(R.string.ws_chave));
            chaves.put("p_usuario", username);
            chaves.put("p_senha", password);
            // These six device fields come from Dispositivo and are sent with every request in
            // this class except getVersaoApp. Changing how one of them is gathered changes it for
            // all of these calls at once.
            chaves.put("p_udid", Dispositivo.getUDID(context));
            chaves.put("p_modelo", Dispositivo.getModelo());
            chaves.put("p_app_id", Dispositivo.getAppID(context));
            chaves.put("p_os", Dispositivo.getOS());
            chaves.put("p_versao_os", Dispositivo.getVersaoOS());
            chaves.put("p_versao_app", Dispositivo.getVersaoApp(context));

            try {
                // The catch below takes any Exception, so a failure inside postString, a reply
                // that is not JSON and a missing field all end as the same code 2 result.
                result = wsf.postString(url.toString(), chaves);

                resultJson = new JSONObject(result);

                // codigo is read with getInt. A reply without it, or with a value that is not
                // numeric, throws JSONException and lands in the catch as code 2.
                if (resultJson.getInt("codigo") == 0) {
                    rawDados = resultJson.getJSONObject("dados");

                    // On success the payload is the raw "dados" object.
                    tm = new TranslateMessage(
                            resultJson.getInt("codigo"),
                            resultJson.getString("mensagem"),null,
                            rawDados
                    );

                    // The editor only buffers the writes, and nothing reaches the preferences
                    // until commit. If any of the following reads of rawDados throws, none of
                    // these values is stored, and the success message already built is replaced by
                    // code 2 in the catch.
                    SharedPreferences.Editor editor = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE).edit();

                    // getInt also accepts a numeric string, so "12" and 12 both store 12. A
                    // missing or non-numeric field throws before commit.
                    editor.putInt(Keys.USUARIO.INSTANCE.getID_USUARIO_ADM(), rawDados.getInt("id_usuario_adm"));
                    editor.putInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), rawDados.getInt("id_usuario"));
                    // The profile ids and types are stored as strings, unlike the two user ids
                    // above, so code reading these four keys must use getString.
                    editor.putString(Keys.USUARIO.INSTANCE.getID_PERFIL_APLICATIVO(), rawDados.getString("id_perfil_aplicativo"));
                    editor.putString(Keys.USUARIO.INSTANCE.getID_PERFIL_APLICATIVO_ORIGINAL(), rawDados.getString("id_perfil_aplicativo_original"));
                    editor.putString(Keys.USUARIO.INSTANCE.getTIPO_PERFIL(), rawDados.getString("tipo_perfil"));
                    editor.putString(Keys.USUARIO.INSTANCE.getTIPO_PERFIL_ORIGINAL(), rawDados.getString("tipo_perfil_original"));
                    // Only the text "1" stores true, so "0", "true" or any other text stores
                    // false. The JSON field name is taken from the same key getter as the
                    // preference key, and the next line follows the same rule.
                    editor.putBoolean(Keys.USUARIO.INSTANCE.getADMIN_APP(), rawDados.getString(Keys.USUARIO.INSTANCE.getADMIN_APP()).equalsIgnoreCase("1"));
                    editor.putBoolean(Keys.USUARIO.INSTANCE.getADMIN_REP(), rawDados.getString(Keys.USUARIO.INSTANCE.getADMIN_REP()).equalsIgnoreCase("1"));

                    // commit writes to disk before returning, so the ids and flags are in place
                    // when a caller chains another call right after login.
                    editor.commit();
                } else {
                    // For a non-zero code the result carries only the server's code and message,
                    // and the stored preferences stay as they were before this call.
                    tm = new TranslateMessage(resultJson.getInt("codigo"), resultJson.getString("mensagem"));

                    if (resultJson.has("mensagemdesenvolvedor")) {
                        tm.setMensagemDesenvolvedor(resultJson.getString("mensagemdesenvolvedor"));
                    }
                }
            } catch (Exception e) {
                // A local failure always reports code 2 with the erro_processar_info_dispositivo
                // text, and passes the exception's message as the third argument.
                tm = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
            }
        } else {
            tm = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return tm;
    }

    public static TranslateMessage wsExclusaoUsuario(Context context, String password) {
        // Asks the server to delete the account of the logged-in user, confirmed by that user's
        // password. The user id is read from preferences rather than passed in, so the call acts
        // on whoever wsLogin, getPerfil or alteraPerfilAdmin last stored.
        TranslateMessage tm;
        WebServiceFactory wsf;

        wsf = new WebServiceFactory();

        if (wsf.isInternetDisponivel(context)) {
            StringBuilder url;
            HashMap<String, String> chaves;
            String result;
            JSONObject resultJson;
            SharedPreferences sp;

            url = new StringBuilder();
            url.append(Const.getRawUrl);
            url.append(context.getString(R.string.ws_exclusao_usuario));

            // Same preferences file that wsLogin writes. This method only reads it, so the stored
            // ids remain after a successful deletion unless the caller clears them.
            sp = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE);

            chaves = new HashMap<String, String>();
            chaves.put("p_chave", context.getString(R.string.ws_chave));
            // If no id was ever stored, the default -1 is sent as the text "-1".
            chaves.put("p_id_usuario", Integer.toString(sp.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1)));
            chaves.put("p_senha", password);
            chaves.put("p_udid", Dispositivo.getUDID(context));
            chaves.put("p_modelo", Dispositivo.getModelo());
            chaves.put("p_app_id", Dispositivo.getAppID(context));
            chaves.put("p_os", Dispositivo.getOS());
            chaves.put("p_versao_os", Dispositivo.getVersaoOS());
            chaves.put("p_versao_app", Dispositivo.getVersaoApp(context));

            try {
                result = wsf.postString(url.toString(), chaves);

                resultJson = new JSONObject(result);

                if (resultJson.getInt("codigo") == 0) {
                    // On success the server's message is kept, unlike most update methods below,
                    // which replace it with a local string. A null third argument is passed, cast
                    // to Object.
                    tm = new TranslateMessage(resultJson.getInt("codigo"), resultJson.getString("mensagem"), (Object) null);
                } else {
                    // A refused deletion, such as a wrong password reported by the server, returns
                    // the server's code and text, plus the developer message when present.
                    tm = new TranslateMessage(resultJson.getInt("codigo"), resultJson.getString("mensagem"));

                    if (resultJson.has("mensagemdesenvolvedor")) {
                        tm.setMensagemDesenvolvedor(resultJson.getString("mensagemdesenvolvedor"));
                    }
                }
            } catch (Exception e) {
                // Local failures of any kind give code 2 with the exception's message attached.
                tm = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
            }
        } else {
            tm = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return tm;
    }

    public static TranslateMessage recuperaSenha(Context context, String email) {
        // Requests password recovery for an e-mail address. Unlike the other methods it does not
        // branch on codigo: the server's code and message are returned as they are, so success and
        // refusal reach the caller in the same shape.
        TranslateMessage tm;
        WebServiceFactory wsf;

        wsf = new WebServiceFactory();

        if (wsf.isInternetDisponivel(context)) {
            StringBuilder url;
            HashMap<String, String> chaves;
            String result;
            JSONObject resultJson;

            url = new StringBuilder();
            // Recovery posts under Const.getUrl, not the raw base used by login.
            url.append(Const.getUrl);
            url.append(context.getString(R.string.ws_recupera_senha));

            chaves = new HashMap<String, String>();
            chaves.put("p_chave", context.getString(R.string.ws_chave));
            // The two extra key fields p_chave_cp_1 and p_chave_cp_2, read from resources, are
            // sent only by this request.
            chaves.put("p_chave_cp_1", context.getString(R.string.ws_chave_cp_1));
            chaves.put("p_chave_cp_2", context.getString(R.string.ws_chave_cp_2));
            // The e-mail is sent under the field name p_nck_ml.
            chaves.put("p_nck_ml", email);
            chaves.put("p_udid", Dispositivo.getUDID(context));
            chaves.put("p_modelo", Dispositivo.getModelo());
            chaves.put("p_app_id", Dispositivo.getAppID(context));
            chaves.put("p_os", Dispositivo.getOS());
            chaves.put("p_versao_os", Dispositivo.getVersaoOS());
            chaves.put("p_versao_app", Dispositivo.getVersaoApp(context));

            try {
                result = wsf.postString(url.toString(), chaves);

                resultJson = new JSONObject(result);

                // Built from whatever codigo the server returned, zero or not.
                tm = new TranslateMessage(resultJson.getInt("codigo"), resultJson.getString("mensagem"));

                // The developer message is attached whenever present, even on code 0.
                if (resultJson.has("mensagemdesenvolvedor")) {
                    tm.setMensagemDesenvolvedor(resultJson.getString("mensagemdesenvolvedor"));
                }
            } catch (JSONException e) {
                // Only JSONException is mapped to code 2 here, with the
                // erro_processar_info_dispositivo text.
                tm = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
            }
        } else {
            tm = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return tm;
    }

    public static TranslateMessage getUsuariosNovosAntigos(Context context, int idUsuario) {
        // Fetches the users visible to idUsuario and maps each JSON entry, with its nested
        // "lojas", to a Usuario holding a list of Empresa and a Perfil. The list becomes the
        // payload of a code 0 result with the local resultado_busca text instead of the server's
        // message.
        TranslateMessage tm;
        WebServiceFactory wsf;

        wsf = new WebServiceFactory();

        if (wsf.isInternetDisponivel(context)) {
            try {
                String url;
                String subUrl;
                HashMap<String, String> chaves;
                String result;
                JSONObject resultJson;

                // The endpoint is joined by plain string concatenation with no separator inserted,
                // so the base and the resource together must form the full address.
                url = Const.getUrl;
                subUrl = context.getString(R.string.ws_usuarios);

                chaves = new HashMap<String, String>();
                chaves.put("p_chave", context.getString(R.string.ws_chave));
                // The id is whatever the caller passes; this method does not read the stored user
                // id.
                chaves.put("p_id_usuario", Integer.toString(idUsuario));
                chaves.put("p_udid", Dispositivo.getUDID(context));
                chaves.put("p_modelo", Dispositivo.getModelo());
                chaves.put("p_app_id", Dispositivo.getAppID(context));
                chaves.put("p_os", Dispositivo.getOS());
                chaves.put("p_versao_os", Dispositivo.getVersaoOS());
                chaves.put("p_versao_app", Dispositivo.getVersaoApp(context));

                result = wsf.postString(url + subUrl, chaves);

                resultJson = new JSONObject(result);

                if (resultJson.getInt("codigo") == 0) {
                    // An empty "usuarios" array gives an empty list that is still returned as code
                    // 0. A missing array throws JSONException and gives code 2.
                    JSONArray dadosJson = resultJson.getJSONArray("usuarios");
                    List<Usuario> usuarios = new ArrayList<Usuario>();

                    for (int i = 0; i < dadosJson.length(); i++) {
                        Usuario usuario;
                        Empresa empresa;
                        Perfil perfil;
                        JSONObject dados;
                        JSONObject rawEmpresa;
                        JSONArray rawEmpresas;
                        List<Empresa> lojas;

                        dados = dadosJson.getJSONObject(i);

                        // Every user entry must carry a "lojas" array, even an empty one. A
                        // missing array throws, and the whole call becomes code 2, dropping the
                        // users already parsed.
                        rawEmpresas = dados.getJSONArray("lojas");

                        lojas = new ArrayList<Empresa>();

                        for (int j = 0; j < rawEmpresas.length(); j++) {
                            rawEmpresa = rawEmpresas.getJSONObject(j);

                            empresa = new Empresa();
                            // Here each Empresa keeps only its id, razao_social and cnpj. No logo
                            // URL is built, unlike getUsuario.
                            empresa.setId(rawEmpresa.getInt("id_loja"));
                            empresa.setRazaoSocial(rawEmpresa.getString("razao_social"));
                            empresa.setCnpj(rawEmpresa.getString("cnpj"));

                            lojas.add(empresa);
                        }

                        usuario = new Usuario();
                        usuario.setId(dados.getInt("id_usuario"));
                        usuario.setNome(dados.getString("nome"));
                        usuario.setLogin(dados.getString("login"));
                        usuario.setEmail(dados.getString("email"));
                        usuario.setTelefone(dados.getString("telefone"));
                        // Only the first character of perfil and of status is kept, so "XYZ"
                        // becomes 'X'. This char is a separate field from the Perfil object set
                        // below.
                        usuario.setPerfil(dados.getString("perfil").charAt(0));
                        usuario.setStatus(dados.getString("status").charAt(0));
                        // data_cadastro is stored as the raw string, without date parsing.
                        usuario.setDataCadastro(dados.getString("data_cadastro"));
                        usuario.setEmpresas(lojas);

                        // The Perfil takes its id from id_perfil and its name from desc_perfil,
                        // and is attached to the user after the store list.
                        perfil = new Perfil();
                        perfil.setIdPerfil(dados.getInt("id_perfil"));
                        perfil.setNome(dados.getString("desc_perfil"));

                        usuario.setPerfilUsuario(perfil);

                        usuarios.add(usuario);
                    }

                    // The list is passed as the fourth argument with null as the third, the same
                    // shape used by the other successful list and object lookups.
                    tm = new TranslateMessage(0, context.getString(R.string.resultado_busca), null, usuarios);
                } else {
                    // A non-zero code keeps the server's code and message, and no list is
                    // returned.
                    tm = new TranslateMessage(resultJson.getInt("codigo"), resultJson.getString("mensagem"));

                    if (resultJson.has("mensagemdesenvolvedor")) {
                        tm.setMensagemDesenvolvedor(resultJson.getString("mensagemdesenvolvedor"));
                    }
                }
            } catch (JSONException e) {
                tm = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
            }
        } else {
            tm = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return tm;
    }

    public static TranslateMessage getUsuariosNovosAntigosGeral(Context context, int idUsuario) {
        // Sends the same fields and parses the reply the same way as getUsuariosNovosAntigos; only
        // the endpoint resource ws_busca_usuarios_com_lojista differs. Any change to the user or
        // store mapping has to be made in both methods to keep their results alike.
        TranslateMessage tm;
        WebServiceFactory wsf;

        wsf = new WebServiceFactory();

        if (wsf.isInternetDisponivel(context)) {
            try {
                String url;
                String subUrl;
                HashMap<String, String> chaves;
                String result;
                JSONObject resultJson;

                url = Const.getUrl;
                subUrl = context.getString(R.string.ws_busca_usuarios_com_lojista);

                chaves = new HashMap<String, String>();
                chaves.put("p_chave", context.getString(R.string.ws_chave));
                chaves.put("p_id_usuario", Integer.toString(idUsuario));
                chaves.put("p_udid", Dispositivo.getUDID(context));
                chaves.put("p_modelo", Dispositivo.getModelo());
                chaves.put("p_app_id", Dispositivo.getAppID(context));
                chaves.put("p_os", Dispositivo.getOS());
                chaves.put("p_versao_os", Dispositivo.getVersaoOS());
                chaves.put("p_versao_app", Dispositivo.getVersaoApp(context));

                result = wsf.postString(url + subUrl, chaves);

                resultJson = new JSONObject(result);

                if (resultJson.getInt("codigo") == 0) {
                    // Each element goes through the same store, user and profile mapping, and one
                    // malformed entry turns the whole result into code 2.
                    JSONArray dadosJson = resultJson.getJSONArray("usuarios");
                    List<Usuario> usuarios = new ArrayList<Usuario>();

                    for (int i = 0; i < dadosJson.length(); i++) {
                        Usuario usuario;
                        Empresa empresa;
                        Perfil perfil;
                        JSONObject dados;
                        JSONObject rawEmpresa;
                        JSONArray rawEmpresas;
                        List<Empresa> lojas;

                        dados = dadosJson.getJSONObject(i);

                        // As in the sibling method, "lojas" must be present on every user, even
                        // when it is empty.
                        rawEmpresas = dados.getJSONArray("lojas");

                        lojas = new ArrayList<Empresa>();

                        for (int j = 0; j < rawEmpresas.length(); j++) {
                            rawEmpresa = rawEmpresas.getJSONObject(j);

                            empresa = new Empresa();
                            empresa.setId(rawEmpresa.getInt("id_loja"));
                            empresa.setRazaoSocial(rawEmpresa.getString("razao_social"));
                            empresa.setCnpj(rawEmpresa.getString("cnpj"));

                            lojas.add(empresa);
                        }

                        usuario = new Usuario();
                        usuario.setId(dados.getInt("id_usuario"));
                        usuario.setNome(dados.getString("nome"));
                        usuario.setLogin(dados.getString("login"));
                        usuario.setEmail(dados.getString("email"));
                        usuario.setTelefone(dados.getString("telefone"));
                        // perfil and status each keep only their first character.
                        usuario.setPerfil(dados.getString("perfil").charAt(0));
                        usuario.setStatus(dados.getString("status").charAt(0));
                        usuario.setDataCadastro(dados.getString("data_cadastro"));
                        usuario.setEmpresas(lojas);

                        perfil = new Perfil();
                        perfil.setIdPerfil(dados.getInt("id_perfil"));
                        perfil.setNome(dados.getString("desc_perfil"));

                        usuario.setPerfilUsuario(perfil);

                        usuarios.add(usuario);
                    }

                    // On success the payload is the list and the message is the local
                    // resultado_busca text.
                    tm = new TranslateMessage(0, context.getString(R.string.resultado_busca), null, usuarios);
                } else {
                    tm = new TranslateMessage(resultJson.getInt("codigo"), resultJson.getString("mensagem"));

                    if (resultJson.has("mensagemdesenvolvedor")) {
                        tm.setMensagemDesenvolvedor(resultJson.getString("mensagemdesenvolvedor"));
                    }
                }
            } catch (JSONException e) {
                tm = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
            }
        } else {
            tm = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return tm;
    }

    public static TranslateMessage getUsuario(Context context, int idUsuario, int idAcao) {
        // Loads one user in detail. idUsuario is sent as p_id_usuario and reused in every image
        // URL, while idAcao is sent as p_id_usuario_acao. The "usuario" object in the reply
        // becomes a Usuario with stores and their logos, a profile, optional attributes, CPF and
        // birth date, and an image URL.
        TranslateMessage tm;
        WebServiceFactory wsf;

        wsf = new WebServiceFactory();

        if (wsf.isInternetDisponivel(context)) {
            try {
                SharedPreferences sp;
                StringBuilder url;
                HashMap<String, String> chaves;
                String result;
                JSONObject resultJson;

                sp = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE);

                url = new StringBuilder();
                url.append(Const.getUrl);
                url.append(context.getString(R.string.ws_usuario));

                chaves = new HashMap<String, String>();
                chaves.put("p_chave", context.getString(R.string.ws_chave));
                chaves.put("p_id_usuario", Integer.toString(idUsuario));
                // The stored admin flags are sent as 1 or 0. Before any login the defaults are
                // false, so both go as "0".
                chaves.put("p_admin_app", Integer.toString(sp.getBoolean(Keys.USUARIO.INSTANCE.getADMIN_APP(), false) ? 1 : 0));
                chaves.put("p_admin_rep", Integer.toString(sp.getBoolean(Keys.USUARIO.INSTANCE.getADMIN_REP(), false) ? 1 : 0));
                chaves.put("p_id_usuario_acao", Integer.toString(idAcao));
                chaves.put("p_udid", Dispositivo.getUDID(context));
                chaves.put("p_modelo", Dispositivo.getModelo());
                chaves.put("p_app_id", Dispositivo.getAppID(context));
                chaves.put("p_os", Dispositivo.getOS());
                chaves.put("p_versao_os", Dispositivo.getVersaoOS());
                chaves.put("p_versao_app", Dispositivo.getVersaoApp(context));

                result = wsf.postString(url.toString(), chaves);

                resultJson = new JSONObject(result);

                if (resultJson.getInt("codigo") == 0) {
                    // Unlike the list methods, the reply carries a single "usuario" object, not an
                    // array.
                    JSONObject dados = resultJson.getJSONObject("usuario");

                    Usuario usuario;
                    Empresa empresa;
                    Perfil perfil;
                    JSONObject rawEmpresa;
                    JSONArray rawEmpresas;
                    List<Empresa> lojas;

                    // The store array is still required here; a missing "lojas" throws and gives
                    // code 2.
                    rawEmpresas = dados.getJSONArray("lojas");

                    lojas = new ArrayList<Empresa>();

                    for (int j = 0; j < rawEmpresas.length(); j++) {
                        rawEmpresa = rawEmpresas.getJSONObject(j);

                        empresa = new Empresa();
                        empresa.setId(rawEmpresa.getInt("id_loja"));
                        empresa.setRazaoSocial(rawEmpresa.getString("razao_social"));
                        empresa.setCnpj(rawEmpresa.getString("cnpj"));
                        // Each store gets a logo URL on the ws_display_img endpoint, with p_tbl
                        // "pessoas", p_campo "id_pessoa" and the store id as p_valor, so store 15
                        // gives p_valor=15, plus this request's key and device fields.
                        // appendQueryParameter percent-encodes each name and value, so model
                        // strings with spaces stay valid in the URL.
                        empresa.setLogo(Uri.parse(Const.getUrl + context.getString(R.string.ws_display_img)).buildUpon()
                                .appendQueryParameter("p_chave", chaves.get("p_chave"))
                                .appendQueryParameter("p_tbl", "pessoas")
                                .appendQueryParameter("p_campo", "id_pessoa")
                                .appendQueryParameter("p_valor", empresa.getId() + "")
                                .appendQueryParameter("p_id_usuario", idUsuario + "")
                                .appendQueryParameter("p_udid", chaves.get("p_udid"))
                                .appendQueryParameter("p_modelo", chaves.get("p_modelo"))
                                .appendQueryParameter("p_app_id", chaves.get("p_app_id"))
                                .appendQueryParameter("p_os", chaves.get("p_os"))
                                .appendQueryParameter("p_versao_os", chaves.get("p_versao_os"))
                                .appendQueryParameter("p_versao_app", chaves.get("p_versao_app"))
                                .build().toString());

                        lojas.add(empresa);
                    }

                    // Core fields are mandatory; a missing one throws JSONException and the call
                    // returns code 2.
                    usuario = new Usuario();
                    usuario.setId(dados.getInt("id_usuario"));
                    usuario.setNome(dados.getString("nome"));
                    usuario.setLogin(dados.getString("login"));
                    usuario.setEmail(dados.getString("email"));
                    usuario.setTelefone(dados.getString("telefone"));
                    // As in the list methods, perfil and status keep only their first character.
                    usuario.setPerfil(dados.getString("perfil").charAt(0));
                    usuario.setStatus(dados.getString("status").charAt(0));
                    usuario.setEmail(dados.getString("email"));
                    usuario.setDataCadastro(dados.getString("data_cadastro"));
                    usuario.setEmpresas(lojas);

                    perfil = new Perfil();
                    perfil.setIdPerfil(dados.getInt("id_perfil"));
                    perfil.setNome(dados.getString("desc_perfil"));

                    usuario.setPerfilUsuario(perfil);

                    // atributos is optional and kept as a JSONObject. If the field is present but
                    // not an object, getJSONObject throws and the call becomes code 2.
                    if (dados.has("atributos")) {
                        usuario.setAtributos(dados.getJSONObject("atributos"));
                    }

                    // cpf is set only when the key is present; otherwise the Usuario keeps
                    // whatever default it has.
                    if (dados.has("cpf")) {
                        usuario.setCpf(dados.getString("cpf"));
                    }

                    // An absent or empty data_nascimento leaves the birth date unset. A non-empty
                    // value is turned into a Calendar by DateUtils.convertSQLiteParaCalendar.
                    if (dados.has("data_nascimento")) {
                        String raw;

                        raw = dados.getString("data_nascimento");

                        if (!StringUtils.INSTANCE.isEmpty(raw)) {
                            usuario.setDataNascimento(DateUtils.Companion.convertSQLiteParaCalendar(raw));
                        }
                    }

                    // A server-supplied image string is used as given. Otherwise the URL is built
                    // like the store logos, but with table "usuarios", field "id_usuario" and this
                    // user's id as p_valor.
                    if (dados.has("imagem")) {
                        usuario.setImagem(dados.getString("imagem"));
                    } else {
                        usuario.setImagem(Uri.parse(Const.getUrl + context.getString(R.string.ws_display_img)).buildUpon()
                                .appendQueryParameter("p_chave", chaves.get("p_chave"))
                                .appendQueryParameter("p_tbl", "usuarios")
                                .appendQueryParameter("p_campo", "id_usuario")
                                .appendQueryParameter("p_valor", usuario.getId() + "")
                                .appendQueryParameter("p_id_usuario", idUsuario + "")
                                .appendQueryParameter("p_udid", chaves.get("p_udid"))
                                .appendQueryParameter("p_modelo", chaves.get("p_modelo"))
                                .appendQueryParameter("p_app_id", chaves.get("p_app_id"))
                                .appendQueryParameter("p_os", chaves.get("p_os"))
                                .appendQueryParameter("p_versao_os", chaves.get("p_versao_os"))
                                .appendQueryParameter("p_versao_app", chaves.get("p_versao_app"))
                                .build().toString());
                    }

                    // The single Usuario is the payload, with the local resultado_busca text as
                    // the message.
                    tm = new TranslateMessage(0, context.getString(R.string.resultado_busca), null, usuario);
                } else {
                    // A non-zero code returns no user, only the server's code and message.
                    tm = new TranslateMessage(resultJson.getInt("codigo"), resultJson.getString("mensagem"));

                    if (resultJson.has("mensagemdesenvolvedor")) {
                        tm.setMensagemDesenvolvedor(resultJson.getString("mensagemdesenvolvedor"));
                    }
                }
            } catch (JSONException e) {
                tm = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
            }
        } else {
            tm = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return tm;
    }

    public static TranslateMessage updateStatusUsuario(Context context, int idUsuario, int idUsuarioAlteracao, char status) {
        // Changes one user's status. idUsuarioAlteracao and the new status go in a JSON string
        // sent as p_json, while idUsuario travels as its own field. On code 0 the server's message
        // is replaced by the local status_alterado string.
        TranslateMessage tm;
        WebServiceFactory wsf;

        wsf = new WebServiceFactory();

        if (wsf.isInternetDisponivel(context)) {
            try {
                String url;
                String subUrl;
                JSONObject body;
                HashMap<String, String> chaves;
                String result;
                JSONObject resultJson;

                url = Const.getUrl;
                subUrl = context.getString(R.string.ws_update_usuario);

                body = new JSONObject();
                // Put as a JSON number, so 25 is sent as 25 rather than "25".
                body.put("id_usuario_alteracao", idUsuarioAlteracao);
                // The char is sent as a one-character string, so 'A' becomes "A".
                body.put("status", String.valueOf(status));

                chaves = new HashMap<String, String>();
                chaves.put("p_chave", context.getString(R.string.ws_chave));
                chaves.put("p_id_usuario", Integer.toString(idUsuario));
                // The body object is serialised once here, so later changes to body would not be
                // sent.
                chaves.put("p_json", body.toString());
                chaves.put("p_udid", Dispositivo.getUDID(context));
                chaves.put("p_modelo", Dispositivo.getModelo());
                chaves.put("p_app_id", Dispositivo.getAppID(context));
                chaves.put("p_os", Dispositivo.getOS());
                chaves.put("p_versao_os", Dispositivo.getVersaoOS());
                chaves.put("p_versao_app", Dispositivo.getVersaoApp(context));

                result = wsf.postString(url + subUrl, chaves);

                resultJson = new JSONObject(result);

                if (resultJson.getInt("codigo") == 0) {
                    // Success ignores the server's text and uses status_alterado.
                    tm = new TranslateMessage(0, context.getString(R.string.status_alterado));
                } else {
                    tm = new TranslateMessage(resultJson.getInt("codigo"), resultJson.getString("mensagem"));

                    if (resultJson.has("mensagemdesenvolvedor")) {
                        tm.setMensagemDesenvolvedor(resultJson.getString("mensagemdesenvolvedor"));
                    }
                }
            } catch (JSONException e) {
                tm = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
            }
        } else {
            tm = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return tm;
    }

    public static TranslateMessage excluiUsuario(Context context, int idUsuario, int idUsuarioAlteracao) {
        // Deletes a user by id. idUsuario goes as p_id_usuario and idUsuarioAlteracao as
        // p_id_usuario_acao, with no JSON body. Success returns the local usuario_excluido text,
        // and the stored session ids are not touched.
        TranslateMessage tm;
        WebServiceFactory wsf;

        wsf = new WebServiceFactory();

        if (wsf.isInternetDisponivel(context)) {
            try {
                String url;
                String subUrl;
                HashMap<String, String> chaves;
                String result;
                JSONObject resultJson;

                url = Const.getUrl;
                subUrl = context.getString(R.string.ws_exclui_usuario);

                chaves = new HashMap<String, String>();
                chaves.put("p_chave", context.getString(R.string.ws_chave));
                chaves.put("p_id_usuario", Integer.toString(idUsuario));
                chaves.put("p_id_usuario_acao", Integer.toString(idUsuarioAlteracao));
                chaves.put("p_udid", Dispositivo.getUDID(context));
                chaves.put("p_modelo", Dispositivo.getModelo());
                chaves.put("p_app_id", Dispositivo.getAppID(context));
                chaves.put("p_os", Dispositivo.getOS());
                chaves.put("p_versao_os", Dispositivo.getVersaoOS());
                chaves.put("p_versao_app", Dispositivo.getVersaoApp(context));

                result = wsf.postString(url + subUrl, chaves);

                resultJson = new JSONObject(result);

                if (resultJson.getInt("codigo") == 0) {
                    // The server's success message is replaced by the local usuario_excluido
                    // string.
                    tm = new TranslateMessage(0, context.getString(R.string.usuario_excluido));
                } else {
                    // A refusal passes the server's code and message through, with the developer
                    // message when present.
                    tm = new TranslateMessage(resultJson.getInt("codigo"), resultJson.getString("mensagem"));

                    if (resultJson.has("mensagemdesenvolvedor")) {
                        tm.setMensagemDesenvolvedor(resultJson.getString("mensagemdesenvolvedor"));
                    }
                }
            } catch (JSONException e) {
                tm = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
            }
        } else {
            tm = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return tm;
    }

    public static TranslateMessage updateUsuario(Context context, int idUsuario, Usuario usuario) {
        // Sends the edited fields of usuario as a JSON body to the profile update endpoint under
        // the raw base URL. idUsuario is the sender, while usuario.getId() is the user being
        // changed. usuario must hold a Perfil, because its id is read without a null check.
        TranslateMessage tm;
        WebServiceFactory wsf;

        wsf = new WebServiceFactory();

        if (wsf.isInternetDisponivel(context)) {
            try {
                StringBuilder url;
                JSONObject body;
                HashMap<String, String> chaves;
                String result;
                JSONObject resultJson;
                SharedPreferences sp;

                // Read here only for the admin fields added below.
                sp = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE);

                url = new StringBuilder();
                url.append(Const.getRawUrl);
                url.append(context.getString(R.string.ws_update_perfil));

                body = new JSONObject();
                // The changed user's id comes from the object itself, not from idUsuario.
                body.put("id_usuario_alteracao", usuario.getId());
                body.put("nome", usuario.getNome());
                body.put("login", usuario.getLogin());
                // descricao is filled from getDescricaoPerfil, a value of the user object, not
                // from the Perfil.
                body.put("descricao", usuario.getDescricaoPerfil());
                body.put("email", usuario.getEmail());
                body.put("telefone", usuario.getTelefone());
                // The profile id and the status char are both sent as strings, so id 3 becomes "3"
                // and status 'I' becomes "I".
                body.put("id_perfil", String.valueOf(usuario.getPerfilUsuario().getIdPerfil()));
                body.put("status", String.valueOf(usuario.getStatus()));
                // org.json drops a key whose value is null, so a null cpf or atributos leaves that
                // field out of the body instead of sending null.
                body.put("cpf", usuario.getCpf());
                body.put("atributos", usuario.getAtributos());
                // The birth date is included only when set, after conversion by
                // DateUtils.convertDataParaSQLite.
                if (usuario.getDataNascimento() != null) {
                    body.put("data_nascimento", DateUtils.Companion.convertDataParaSQLite(usuario.getDataNascimento()));
                }

                chaves = new HashMap<String, String>();
                chaves.put("p_chave", context.getString(R.string.ws_chave));
                chaves.put("p_id_usuario", Integer.toString(idUsuario));
                chaves.put("p_json", body.toString());
                chaves.put("p_udid", Dispositivo.getUDID(context));
                chaves.put("p_modelo", Dispositivo.getModelo());
                chaves.put("p_app_id", Dispositivo.getAppID(context));
                chaves.put("p_os", Dispositivo.getOS());
                chaves.put("p_versao_os", Dispositivo.getVersaoOS());
                chaves.put("p_versao_app", Dispositivo.getVersaoApp(context));

                // When either stored admin flag is true, the stored admin id is added, falling
                // back to "0" if its key is missing. With both flags false the field is still
                // sent, with an empty value. preencheDados applies the same rule.
                if (sp.getBoolean(Keys.USUARIO.INSTANCE.getADMIN_APP(), false) || sp.getBoolean(Keys.USUARIO.INSTANCE.getADMIN_REP(), false)) {
                    chaves.put("p_id_usuario_adm", Integer.toString(sp.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO_ADM(), 0)));
                } else {
                    chaves.put("p_id_usuario_adm", "");
                }

                result = wsf.postString(url.toString(), chaves);

                resultJson = new JSONObject(result);

                if (resultJson.getInt("codigo") == 0) {
                    // Success uses the local usuario_atualizado text.
                    tm = new TranslateMessage(0, context.getString(R.string.usuario_atualizado));
                } else {
                    tm = new TranslateMessage(resultJson.getInt("codigo"), resultJson.getString("mensagem"));

                    if (resultJson.has("mensagemdesenvolvedor")) {
                        tm.setMensagemDesenvolvedor(resultJson.getString("mensagemdesenvolvedor"));
                    }
                }
            } catch (JSONException e) {
                tm = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
            }
        } else {
            tm = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return tm;
    }

    public static TranslateMessage updateSenhaUsuario(Context context, int idUsuario, int idUsuarioAlteracao, String novaSenha, String senha) {
        // Changes a password. The current password, the new one and the id being changed go in the
        // JSON body, and idUsuario is sent outside it. Here the id is put as a string, so 25
        // becomes "25", whereas updateStatusUsuario puts it as a number.
        TranslateMessage tm;
        WebServiceFactory wsf;

        wsf = new WebServiceFactory();

        if (wsf.isInternetDisponivel(context)) {
            try {
                String url;
                String subUrl;
                HashMap<String, String> chaves;
                JSONObject body;
                String result;
                JSONObject resultJson;

                url = Const.getUrl;
                subUrl = context.getString(R.string.ws_update_senha_usuario);

                body = new JSONObject();
                // Put as text, unlike the numeric id in updateStatusUsuario's body.
                body.put("id_usuario_alteracao", Integer.toString(idUsuarioAlteracao));
                body.put("senha", senha);
                body.put("nova_senha", novaSenha);

                chaves = new HashMap<String, String>();
                chaves.put("p_chave", context.getString(R.string.ws_chave));
                chaves.put("p_id_usuario", Integer.toString(idUsuario));
                chaves.put("p_json", body.toString());
                chaves.put("p_udid", Dispositivo.getUDID(context));
                chaves.put("p_modelo", Dispositivo.getModelo());
                chaves.put("p_app_id", Dispositivo.getAppID(context));
                chaves.put("p_os", Dispositivo.getOS());
                chaves.put("p_versao_os", Dispositivo.getVersaoOS());
                chaves.put("p_versao_app", Dispositivo.getVersaoApp(context));

                result = wsf.postString(url + subUrl, chaves);

                resultJson = new JSONObject(result);

                if (resultJson.getInt("codigo") == 0) {
                    // Success uses the local senha_alterada string.
                    tm = new TranslateMessage(0, context.getString(R.string.senha_alterada));
                } else {
                    // A wrong current password or another refusal passes the server's code and
                    // message through.
                    tm = new TranslateMessage(resultJson.getInt("codigo"), resultJson.getString("mensagem"));

                    if (resultJson.has("mensagemdesenvolvedor")) {
                        tm.setMensagemDesenvolvedor(resultJson.getString("mensagemdesenvolvedor"));
                    }
                }
            } catch (JSONException e) {
                tm = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
            }
        } else {
            tm = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return tm;
    }

    public static TranslateMessage insertClienteVendedor(Context context, String nome, String razaoSocial, String cnpj, String senha, String telefone, String email, String cpf, String dataNascimento, String responsavel, String perfil) {
        // Registers a seller-type account. All ten string arguments go into one JSON body under
        // snake-case keys, and no stored id or admin field is sent. Success gives the local
        // cadastro_vendedor_realizado text.
        TranslateMessage tm;
        WebServiceFactory wsf;

        wsf = new WebServiceFactory();

        if (wsf.isInternetDisponivel(context)) {
            try {
                String url;
                String subUrl;
                HashMap<String, String> chaves;
                JSONObject body;
                String result;
                JSONObject resultJson;

                url = Const.getUrl;
                subUrl = context.getString(R.string.ws_registra_vendedor);

                body = new JSONObject();
                body.put("nome", nome);
                body.put("razao_social", razaoSocial);
                body.put("senha", senha);
                body.put("cnpj", cnpj);
                body.put("email", email);
                body.put("telefone", telefone);
                body.put("cpf", cpf);
                // dataNascimento is sent as the caller formatted it, unlike updateUsuario, which
                // converts a Calendar.
                body.put("data_nascimento", dataNascimento);
                body.put("responsavel", responsavel);
                // perfil is sent as given; this method does not check it against any list.
                body.put("perfil", perfil);

                chaves = new HashMap<String, String>();
                chaves.put("p_chave", context.getString(R.string.ws_chave));
                chaves.put("p_json", body.toString());
                chaves.put("p_udid", Dispositivo.getUDID(context));
                chaves.put("p_modelo", Dispositivo.getModelo());
                chaves.put("p_app_id", Dispositivo.getAppID(context));
                chaves.put("p_os", Dispositivo.getOS());
                chaves.put("p_versao_os", Dispositivo.getVersaoOS());
                chaves.put("p_versao_app", Dispositivo.getVersaoApp(context));

                result = wsf.postString(url + subUrl, chaves);

                resultJson = new JSONObject(result);

                if (resultJson.getInt("codigo") == 0) {
                    // Success uses cadastro_vendedor_realizado in place of the server's message.
                    tm = new TranslateMessage(0, context.getString(R.string.cadastro_vendedor_realizado));
                } else {
                    tm = new TranslateMessage(resultJson.getInt("codigo"), resultJson.getString("mensagem"));

                    if (resultJson.has("mensagemdesenvolvedor")) {
                        tm.setMensagemDesenvolvedor(resultJson.getString("mensagemdesenvolvedor"));
                    }
                }
            } catch (JSONException e) {
                tm = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
            }
        } else {
            tm = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return tm;
    }

    public static TranslateMessage insertCliente(Context context, String nome, String razaoSocial, String cnpj, String telefone, String email, String senha, String cpf, String dataNascimento) {
        // Registers a client account with the same flow as insertClienteVendedor, without
        // responsavel and perfil. Success gives the local cadastro_realizado_cliente text.
        TranslateMessage tm;
        WebServiceFactory wsf;

        wsf = new WebServiceFactory();

        if (wsf.isInternetDisponivel(context)) {
            try {
                String url;
                String subUrl;
                HashMap<String, String> chaves;
                JSONObject body;
                String result;
                JSONObject resultJson;

                url = Const.getUrl;
                subUrl = context.getString(R.string.ws_registra_cliente);

                body = new JSONObject();
                body.put("nome", nome);
                body.put("telefone", telefone);
                body.put("email", email);
                body.put("razao_social", razaoSocial);
                body.put("senha", senha);
                // cnpj and cpf are both sent as passed, with no formatting removed, unlike
                // insertNovoCliente.
                body.put("cnpj", cnpj);
                body.put("cpf", cpf);
                body.put("data_nascimento", dataNascimento);

                chaves = new HashMap<String, String>();
                chaves.put("p_chave", context.getString(R.string.ws_chave));
                chaves.put("p_json", body.toString());
                chaves.put("p_udid", Dispositivo.getUDID(context));
                chaves.put("p_modelo", Dispositivo.getModelo());
                chaves.put("p_app_id", Dispositivo.getAppID(context));
                chaves.put("p_os", Dispositivo.getOS());
                chaves.put("p_versao_os", Dispositivo.getVersaoOS());
                chaves.put("p_versao_app", Dispositivo.getVersaoApp(context));

                result = wsf.postString(url + subUrl, chaves);

                resultJson = new JSONObject(result);

                if (resultJson.getInt("codigo") == 0) {
                    // Shares the cadastro_realizado_cliente text with insertRepresentante and
                    // preencheDados.
                    tm = new TranslateMessage(0, context.getString(R.string.cadastro_realizado_cliente));
                } else {
                    tm = new TranslateMessage(resultJson.getInt("codigo"), resultJson.getString("mensagem"));

                    if (resultJson.has("mensagemdesenvolvedor")) {
                        tm.setMensagemDesenvolvedor(resultJson.getString("mensagemdesenvolvedor"));
                    }
                }
            } catch (JSONException e) {
                tm = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
            }
        } else {
            tm = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return tm;
    }

    public static TranslateMessage insertRepresentante(Context context, String nome, String cpfCnpj, String telefone, String email, String senha, String dataNascimento) {
        // Registers a representative, with CPF or CNPJ in one field. Unlike the other register
        // methods, this one catches every Exception, so any failure of the post or the parse
        // becomes code 2.
        TranslateMessage tm;
        WebServiceFactory wsf;

        wsf = new WebServiceFactory();

        if (wsf.isInternetDisponivel(context)) {
            try {
                String url;
                String subUrl;
                HashMap<String, String> chaves;
                JSONObject body;
                String result;
                JSONObject resultJson;

                url = Const.getUrl;
                subUrl = context.getString(R.string.ws_registra_representante);

                body = new JSONObject();
                body.put("nome", nome);
                body.put("telefone", telefone);
                body.put("email", email);
                // The e-mail is sent twice, as email and as login, since there is no separate
                // login parameter.
                body.put("login", email);
                body.put("senha", senha);
                // A single cpf_cnpj field carries whichever document the caller has.
                body.put("cpf_cnpj", cpfCnpj);
                body.put("data_nascimento", dataNascimento);

                chaves = new HashMap<String, String>();
                chaves.put("p_chave", context.getString(R.string.ws_chave));
                chaves.put("p_json", body.toString());
                chaves.put("p_udid", Dispositivo.getUDID(context));
                chaves.put("p_modelo", Dispositivo.getModelo());
                chaves.put("p_app_id", Dispositivo.getAppID(context));
                chaves.put("p_os", Dispositivo.getOS());
                chaves.put("p_versao_os", Dispositivo.getVersaoOS());
                chaves.put("p_versao_app", Dispositivo.getVersaoApp(context));

                result = wsf.postString(url + subUrl, chaves);

                resultJson = new JSONObject(result);

                if (resultJson.getInt("codigo") == 0) {
                    // The success text is the same cadastro_realizado_cliente used for clients.
                    tm = new TranslateMessage(0, context.getString(R.string.cadastro_realizado_cliente));
                } else {
                    tm = new TranslateMessage(resultJson.getInt("codigo"), resultJson.getString("mensagem"));

                    if (resultJson.has("mensagemdesenvolvedor")) {
                        tm.setMensagemDesenvolvedor(resultJson.getString("mensagemdesenvolvedor"));
                    }
                }
            } catch (Exception e) {
                tm = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
            }
        } else {
            tm = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return tm;
    }

    public static TranslateMessage insertNovoCliente(Context context, String nome, String telefone, String email, String instagram, String cnpj) {
        // Sends a contact request with name, phone, e-mail, instagram and CNPJ. No password,
        // stored id or admin field is sent. Success gives the local cadastro_realizado_contato
        // text.
        TranslateMessage tm;
        WebServiceFactory wsf;

        wsf = new WebServiceFactory();

        if (wsf.isInternetDisponivel(context)) {
            try {
                String url;
                String subUrl;
                HashMap<String, String> chaves;
                JSONObject body;
                String result;
                JSONObject resultJson;

                url = Const.getUrl;
                subUrl = context.getString(R.string.ws_solicita_contato);

                body = new JSONObject();
                // Only the cnpj is passed through StringUtils.INSTANCE.removeNaoAlphanumericos
                // before sending; the other fields go as given.
                body.put("cnpj", StringUtils.INSTANCE.removeNaoAlphanumericos(cnpj));
                body.put("nome", nome);
                body.put("telefone", telefone);
                body.put("email", email);
                body.put("instagram", instagram);

                chaves = new HashMap<String, String>();
                chaves.put("p_chave", context.getString(R.string.ws_chave));
                chaves.put("p_json", body.toString());
                chaves.put("p_udid", Dispositivo.getUDID(context));
                chaves.put("p_modelo", Dispositivo.getModelo());
                chaves.put("p_app_id", Dispositivo.getAppID(context));
                chaves.put("p_os", Dispositivo.getOS());
                chaves.put("p_versao_os", Dispositivo.getVersaoOS());
                chaves.put("p_versao_app", Dispositivo.getVersaoApp(context));

                result = wsf.postString(url + subUrl, chaves);

                resultJson = new JSONObject(result);

                if (resultJson.getInt("codigo") == 0) {
                    // Success uses cadastro_realizado_contato.
                    tm = new TranslateMessage(0, context.getString(R.string.cadastro_realizado_contato));
                } else {
                    tm = new TranslateMessage(resultJson.getInt("codigo"), resultJson.getString("mensagem"));

                    if (resultJson.has("mensagemdesenvolvedor")) {
                        tm.setMensagemDesenvolvedor(resultJson.getString("mensagemdesenvolvedor"));
                    }
                }
            } catch (JSONException e) {
                tm = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
            }
        } else {
            tm = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return tm;
    }

    public static TranslateMessage getContatosUsuario(Context context) {
        // Lists the contacts of the stored current user. Each one gets a department, an online
        // flag and a built avatar URL, and the list is returned as the payload of a code 0 result.
        TranslateMessage tm;
        WebServiceFactory wsf;

        wsf = new WebServiceFactory();

        if (wsf.isInternetDisponivel(context)) {
            try {
                String url;
                String subUrl;
                HashMap<String, String> chaves;
                String result;
                JSONObject resultJson;
                SharedPreferences sp;
                int idUsuario;

                url = Const.getUrl;
                subUrl = context.getString(R.string.ws_busca_contatos);

                sp = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE);

                // Defaults to -1 when no id is stored. The same id goes both in the request and as
                // p_id_usuario of every avatar URL below.
                idUsuario = sp.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1);

                chaves = new HashMap<String, String>();
                chaves.put("p_chave", context.getString(R.string.ws_chave));
                chaves.put("p_id_usuario", Integer.toString(idUsuario));
                chaves.put("p_udid", Dispositivo.getUDID(context));
                chaves.put("p_modelo", Dispositivo.getModelo());
                chaves.put("p_app_id", Dispositivo.getAppID(context));
                chaves.put("p_os", Dispositivo.getOS());
                chaves.put("p_versao_os", Dispositivo.getVersaoOS());
                chaves.put("p_versao_app", Dispositivo.getVersaoApp(context));

                result = wsf.postString(url + subUrl, chaves);

                resultJson = new JSONObject(result);

                if (resultJson.getInt("codigo") == 0) {
                    JSONArray dadosJson = resultJson.getJSONArray("usuarios");
                    List<Usuario> usuarios = new ArrayList<Usuario>();

                    for (int i = 0; i < dadosJson.length(); i++) {
                        Usuario usuario;
                        JSONObject dados;

                        dados = dadosJson.getJSONObject(i);

                        usuario = new Usuario();
                        usuario.setId(dados.getInt("id_usuario"));
                        usuario.setNome(dados.getString("nome"));
                        usuario.setLogin(dados.getString("login"));
                        usuario.setTelefone(dados.getString("telefone"));
                        usuario.setEmail(dados.getString("email"));
                        usuario.setPerfil(dados.getString("perfil").charAt(0));
                        usuario.setStatus(dados.getString("status").charAt(0));
                        usuario.setDataCadastro(dados.getString("data_cadastro"));
                        usuario.setDepartamento(dados.getString("departamento"));
                        // online is true only for the exact string "1"; "0", "true" or an empty
                        // value all give false.
                        usuario.setOnline(dados.getString("online").equals("1"));
                        // The avatar URL is always built here from the user id with table
                        // "usuarios". Unlike getUsuario, no server "imagem" field is read.
                        usuario.setImagem(Uri.parse(Const.getUrl + context.getString(R.string.ws_display_img)).buildUpon()
                                .appendQueryParameter("p_chave", chaves.get("p_chave"))
                                .appendQueryParameter("p_tbl", "usuarios")
                                .appendQueryParameter("p_campo", "id_usuario")
                                .appendQueryParameter("p_valor", usuario.getId() + "")
                                .appendQueryParameter("p_id_usuario", idUsuario + "")
                                .appendQueryParameter("p_udid", chaves.get("p_udid"))
                                .appendQueryParameter("p_modelo", chaves.get("p_modelo"))
                                .appendQueryParameter("p_app_id", chaves.get("p_app_id"))
                                .appendQueryParameter("p_os", chaves.get("p_os"))
                                .appendQueryParameter("p_versao_os", chaves.get("p_versao_os"))
                                .appendQueryParameter("p_versao_app", chaves.get("p_versao_app"))
                                .build().toString());
                        usuarios.add(usuario);
                    }

                    // On success the payload is the list, with the resultado_busca text.
                    tm = new TranslateMessage(0, context.getString(R.string.resultado_busca), null, usuarios);
                } else {
                    tm = new TranslateMessage(resultJson.getInt("codigo"), resultJson.getString("mensagem"));

                    if (resultJson.has("mensagemdesenvolvedor")) {
                        tm.setMensagemDesenvolvedor(resultJson.getString("mensagemdesenvolvedor"));
                    }
                }
            } catch (JSONException e) {
                tm = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
            }
        } else {
            tm = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return tm;
    }

    public static TranslateMessage uploadAvatar(Context context, int idUsuarioAlteracao, String path) {
        // Uploads a local image file as the avatar of idUsuarioAlteracao. The path goes in a
        // separate map under p_arquivo, and the three-argument postString sends it with the form
        // fields. The server's codigo and mensagem come back unchanged, with no developer message.
        TranslateMessage tm;
        WebServiceFactory wsf;

        wsf = new WebServiceFactory();

        if (wsf.isInternetDisponivel(context)) {
            try {
                String url;
                String subUrl;
                HashMap<String, String> chaves;
                HashMap<String, String> files = new HashMap<String, String>();
                String result;
                JSONObject resultJson;
                SharedPreferences sp;

                sp = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE);

                url = Const.getRawUrl;
                subUrl = context.getString(R.string.ws_upload_avatar_usuario);

                chaves = new HashMap<String, String>();
                chaves.put("p_chave", context.getString(R.string.ws_chave));
                // The acting user is read from preferences, default -1, while the user whose
                // avatar changes comes from the parameter.
                chaves.put("p_id_usuario", String.valueOf(sp.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1)));
                chaves.put("p_id_usuario_alteracao", String.valueOf(idUsuarioAlteracao));
                chaves.put("p_udid", Dispositivo.getUDID(context));
                chaves.put("p_modelo", Dispositivo.getModelo());
                chaves.put("p_app_id", Dispositivo.getAppID(context));
                chaves.put("p_os", Dispositivo.getOS());
                chaves.put("p_versao_os", Dispositivo.getVersaoOS());
                chaves.put("p_versao_app", Dispositivo.getVersaoApp(context));

                // The map holds the local path string, not the file's bytes.
                files.put("p_arquivo", path);

                result = wsf.postString(url + subUrl, chaves, files);

                resultJson = new JSONObject(result);

                // There is no code 0 branch; any server code is passed straight through.
                tm = new TranslateMessage(resultJson.getInt("codigo"), resultJson.getString("mensagem"));
            } catch (Exception e) {
                // Any exception becomes code 2 carrying only its localized message, which
                // Throwable may return as null.
                tm = new TranslateMessage(2, e.getLocalizedMessage());
            }
        } else {
            tm = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return tm;
    }

    public static TranslateMessage removeAvatar(Context context, int idUsuarioAlteracao) {
        // Follows the same steps as uploadAvatar without a file. It posts under Const.getUrl
        // rather than the raw base, and passes the server's code and message through unchanged.
        TranslateMessage tm;
        WebServiceFactory wsf;

        wsf = new WebServiceFactory();

        if (wsf.isInternetDisponivel(context)) {
            try {
                String url;
                String subUrl;
                HashMap<String, String> chaves;
                String result;
                JSONObject resultJson;
                SharedPreferences sp;

                sp = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE);

                url = Const.getUrl;
                subUrl = context.getString(R.string.ws_remove_avatar_usuario);

                chaves = new HashMap<String, String>();
                chaves.put("p_chave", context.getString(R.string.ws_chave));
                chaves.put("p_id_usuario", String.valueOf(sp.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1)));
                chaves.put("p_id_usuario_alteracao", String.valueOf(idUsuarioAlteracao));
                chaves.put("p_udid", Dispositivo.getUDID(context));
                chaves.put("p_modelo", Dispositivo.getModelo());
                chaves.put("p_app_id", Dispositivo.getAppID(context));
                chaves.put("p_os", Dispositivo.getOS());
                chaves.put("p_versao_os", Dispositivo.getVersaoOS());
                chaves.put("p_versao_app", Dispositivo.getVersaoApp(context));

                result = wsf.postString(url + subUrl, chaves);

                resultJson = new JSONObject(result);

                // As in uploadAvatar, the result mirrors the server reply whatever the code.
                tm = new TranslateMessage(resultJson.getInt("codigo"), resultJson.getString("mensagem"));
            } catch (Exception e) {
                // Failures keep only the localized message, with no resource text.
                tm = new TranslateMessage(2, e.getLocalizedMessage());
            }
        } else {
            tm = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return tm;
    }

    public static TranslateMessage getMetaDado(Context context, int idUsuarioSolicitacao, Calendar dataInicio, Calendar dataFim, String tipoMeta, String tipoRepresentante, int idRepresentada) {
        // Fetches goal and sales statistics for a period. It returns them through setParams as a
        // two-slot array: slot 0 a MetaDados and slot 1 a list of Representada. The server's code
        // and message are used whatever the code, and each slot stays null when its key is absent,
        // so callers must check both.
        TranslateMessage tm;
        WebServiceFactory wsf;

        wsf = new WebServiceFactory();

        if (wsf.isInternetDisponivel(context)) {
            try {
                SharedPreferences sp;
                String url;
                String subUrl;
                HashMap<String, String> chaves;
                String result;
                JSONObject resultJson;
                SimpleDateFormat sdf;

                sp = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE);

                // Only the date part of each Calendar is sent, as a four-digit year, month and day
                // joined by hyphens; the time of day is dropped.
                sdf = new SimpleDateFormat("yyyy-MM-dd", new Locale("pt", "BR"));

                url = Const.getUrl;
                subUrl = context.getString(R.string.ws_busca_metas_estatisticas);

                chaves = new HashMap<String, String>();
                chaves.put("p_chave", context.getString(R.string.ws_chave));
                // The stored current user is the sender, default -1, and idUsuarioSolicitacao is
                // sent separately as the user whose figures are wanted.
                chaves.put("p_id_usuario", String.valueOf(sp.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1)));
                chaves.put("p_id_usuario_solicitacao", String.valueOf(idUsuarioSolicitacao));
                chaves.put("p_data_inicio", sdf.format(dataInicio.getTime()));
                chaves.put("p_data_fim", sdf.format(dataFim.getTime()));
                chaves.put("p_tipo_meta", tipoMeta);
                chaves.put("p_tipo_representante", tipoRepresentante);
                // tipoMeta and tipoRepresentante go as given, and the representada id goes as
                // decimal text.
                chaves.put("p_id_representada", String.valueOf(idRepresentada));
                chaves.put("p_udid", Dispositivo.getUDID(context));
                chaves.put("p_modelo", Dispositivo.getModelo());
                chaves.put("p_app_id", Dispositivo.getAppID(context));
                chaves.put("p_os", Dispositivo.getOS());
                chaves.put("p_versao_os", Dispositivo.getVersaoOS());
                chaves.put("p_versao_app", Dispositivo.getVersaoApp(context));

                result = wsf.postString(url + subUrl, chaves);

                resultJson = new JSONObject(result);

                // Slots not filled below stay null.
                Object data[] = new Object[2];

                if (resultJson.has("dados")) {
                    JSONObject dados;
                    MetaDados metaDados;

                    dados = resultJson.getJSONObject("dados");

                    metaDados = new MetaDados();

                    // Every statistic is optional, and a missing key leaves that MetaDados field
                    // at its default.
                    if (dados.has("nome_representante")) {
                        metaDados.setNome(dados.getString("nome_representante"));
                    }
                    if (dados.has("apelido_representante")) {
                        metaDados.setApelido(dados.getString("apelido_representante"));
                    }
                    if (dados.has("perc_meta_atingida")) {
                        // getString returns a JSON number as its text, so 12.5 gives "12.5" and
                        // BigDecimal keeps one decimal place. Text with a comma, such as "12,5",
                        // or an empty string throws NumberFormatException, which the Exception
                        // handler turns into code 2.
                        metaDados.setPercMetaAtingida(new BigDecimal(dados.getString("perc_meta_atingida")));
                    }
                    if (dados.has("perc_meta_conclusao")) {
                        metaDados.setPercMetaConclusao(new BigDecimal(dados.getString("perc_meta_conclusao")));
                    }
                    if (dados.has("qtd_meta")) {
                        metaDados.setQtdMeta(new BigDecimal(dados.getString("qtd_meta")));
                    }
                    if (dados.has("qtd_meta_dia_util")) {
                        metaDados.setQtdMetaDiaUtil(new BigDecimal(dados.getString("qtd_meta_dia_util")));
                    }
                    if (dados.has("qtd_meta_dia_corrido")) {
                        metaDados.setQtdMetaDiaCorrido(new BigDecimal(dados.getString("qtd_meta_dia_corrido")));
                    }
                    if (dados.has("qtd_vendida")) {
                        metaDados.setQtdVendida(new BigDecimal(dados.getString("qtd_vendida")));
                    }
                    if (dados.has("qtd_vendida_dia_util")) {
                        metaDados.setQtdVendidaDiaUtil(new BigDecimal(dados.getString("qtd_vendida_dia_util")));
                    }
                    if (dados.has("qtd_vendida_dia_corrido")) {
                        metaDados.setQtdVendidaDiaCorrido(new BigDecimal(dados.getString("qtd_vendida_dia_corrido")));
                    }
                    if (dados.has("qtddiasuteis")) {
                        // The day counts are also parsed as BigDecimal, not int.
                        metaDados.setQtdDiasUteis(new BigDecimal(dados.getString("qtddiasuteis")));
                    }
                    if (dados.has("qtddiascorrido")) {
                        metaDados.setQtdDiasCorridos(new BigDecimal(dados.getString("qtddiascorrido")));
                    }
                    if (dados.has("valor_total_bruto")) {
                        metaDados.setValorTotalBruto(new BigDecimal(dados.getString("valor_total_bruto")));
                    }
                    if (dados.has("valor_total_liquido")) {
                        metaDados.setValorTotalLiquido(new BigDecimal(dados.getString("valor_total_liquido")));
                    }
                    if (dados.has("valor_medio_bruto")) {
                        metaDados.setValorMedioBruto(new BigDecimal(dados.getString("valor_medio_bruto")));
                    }
                    if (dados.has("valor_medio_liquido")) {
                        metaDados.setValorMedioLiquido(new BigDecimal(dados.getString("valor_medio_liquido")));
                    }
                    if (dados.has("valor_comissao_realiz_fat")) {
                        metaDados.setValorComissaoRealizadaFat(new BigDecimal(dados.getString("valor_comissao_realiz_fat")));
                    }
                    if (dados.has("valor_comissao_realiz_liq")) {
                        metaDados.setValorComissaoRealizadaLiq(new BigDecimal(dados.getString("valor_comissao_realiz_liq")));
                    }

                    // The MetaDados is stored even if none of its fields was present.
                    data[0] = metaDados;
                }

                // An absent key leaves slot 1 null, while an empty array gives an empty list, so
                // callers can tell the two apart.
                if (resultJson.has("representadas")) {
                    List<Representada> representadas;
                    JSONArray rawRepresentadas;
                    Representada representada;
                    JSONObject dados;

                    representadas = new ArrayList<Representada>();

                    rawRepresentadas = resultJson.getJSONArray("representadas");

                    // The length check only wraps the loop; an empty array skips it and still
                    // stores an empty list.
                    if (rawRepresentadas.length() > 0) {
                        for (int i = 0; i < rawRepresentadas.length(); i++) {
                            dados = rawRepresentadas.getJSONObject(i);

                            representada = new Representada();

                            // id and nome are optional, so a Representada may be added with
                            // default values.
                            if (dados.has("id")) {
                                representada.setId(dados.getInt("id"));
                            }
                            if (dados.has("nome")) {
                                representada.setNome(dados.getString("nome"));
                            }

                            representadas.add(representada);
                        }
                    }

                    data[1] = representadas;
                }

                // codigo and mensagem are read only after parsing. If either is missing, the
                // parsed data is lost and the result is code 2.
                tm = new TranslateMessage(resultJson.getInt("codigo"), resultJson.getString("mensagem"));
                // The array is attached in both the success and failure cases.
                tm.setParams(data);
            } catch (Exception e) {
                // Failures give code 2 with the localized message and no params.
                tm = new TranslateMessage(2, e.getLocalizedMessage());
            }
        } else {
            tm = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return tm;
    }

    public static TranslateMessage getSelecaoUsuariosAdmin(Context context) {
        // Lists the users an admin may switch to. It sends the stored admin id, falling back to
        // the current user id, together with the admin flags. The list is returned in slot 0 of
        // the params array beside the server's code and message.
        TranslateMessage tm;
        WebServiceFactory wsf;

        wsf = new WebServiceFactory();

        if (wsf.isInternetDisponivel(context)) {
            try {
                SharedPreferences sp;
                StringBuilder url;
                HashMap<String, String> chaves;
                String result;
                JSONObject resultJson;
                String assinatura = "";

                sp = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE);

                url = new StringBuilder();
                url.append(Const.getUrl);
                url.append(context.getString(R.string.ws_novo_busca_usuarios_adm));

                // The admin id is used when stored; if not, the current user id; if neither
                // exists, -1. For example, with no admin id and a current user 42, "42" is sent.
                String adm = String.valueOf(sp.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO_ADM(), sp.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1)));

                chaves = new HashMap<String, String>();
                chaves.put("p_chave", context.getString(R.string.ws_chave));
                chaves.put("p_id_usuario", adm);
                // The flags are looked up by the literal keys shown and sent as 1 or 0.
                chaves.put("p_admin_app", Integer.toString(sp.getBoolean("admin_app", false) ? 1 : 0));
                chaves.put("p_admin_rep", Integer.toString(sp.getBoolean("admin_rep", false) ? 1 : 0));
                chaves.put("p_udid", Dispositivo.getUDID(context));
                chaves.put("p_modelo", Dispositivo.getModelo());
                chaves.put("p_app_id", Dispositivo.getAppID(context));
                chaves.put("p_os", Dispositivo.getOS());
                chaves.put("p_versao_os", Dispositivo.getVersaoOS());
                chaves.put("p_versao_app", Dispositivo.getVersaoApp(context));
                chaves.put("p_assinatura", assinatura);

                result = wsf.postString(url.toString(), chaves);

                resultJson = new JSONObject(result);

                Object data[] = new Object[1];

                // An absent "usuarios" key leaves slot 0 null, and an empty array gives an empty
                // list.
                if (resultJson.has("usuarios")) {
                    JSONArray dadosJson = resultJson.getJSONArray("usuarios");
                    List<Usuario> usuarios = new ArrayList<Usuario>();

                    for (int i = 0; i < dadosJson.length(); i++) {
                        Usuario usuario;
                        Perfil perfil;
                        JSONObject dados;

                        dados = dadosJson.getJSONObject(i);

                        usuario = new Usuario();
                        usuario.setId(dados.getInt("id_usuario"));
                        usuario.setNome(dados.getString("nome"));
                        usuario.setLogin(dados.getString("login"));
                        usuario.setEmail(dados.getString("email"));
                        usuario.setTelefone(dados.getString("telefone"));
                        // Only the first status character is kept. This list reads no perfil char,
                        // stores, registration date or image.
                        usuario.setStatus(dados.getString("status").charAt(0));

                        perfil = new Perfil();
                        perfil.setIdPerfil(dados.getInt("id_perfil"));
                        perfil.setNome(dados.getString("desc_perfil"));

                        usuario.setPerfilUsuario(perfil);

                        usuarios.add(usuario);
                    }

                    // The list fills slot 0 of a one-slot array, which goes to setParams below.
                    data[0] = usuarios;
                }

                tm = new TranslateMessage(resultJson.getInt("codigo"), resultJson.getString("mensagem"));
                tm.setParams(data);
            } catch (Exception e) {
                // Any exception, including a status that is an empty string, becomes code 2 with
                // the localized message.
                tm = new TranslateMessage(2, e.getLocalizedMessage());
            }
        } else {
            tm = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return tm;
    }

    public static TranslateMessage alteraPerfilAdmin(Context context, int idUsuario) {
        // Switches the session to act as another user. It sends the admin id, with the same
        // fallback as getSelecaoUsuariosAdmin, and the target id as p_id_usuario_tgt. On success
        // it stores the target as the current user.
        TranslateMessage tm;
        WebServiceFactory wsf;

        wsf = new WebServiceFactory();

        if (wsf.isInternetDisponivel(context)) {
            try {
                SharedPreferences sp;
                String url;
                String subUrl;
                HashMap<String, String> chaves;
                String result;
                JSONObject resultJson;

                sp = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE);

                url = Const.getUrl;
                subUrl = context.getString(R.string.ws_troca_usuario_adm);

                // Example: with admin id 7 stored and current user 15, "7" is sent. With no admin
                // id, the current user id is sent.
                String adm = String.valueOf(sp.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO_ADM(), sp.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1)));

                chaves = new HashMap<String, String>();
                chaves.put("p_chave", context.getString(R.string.ws_chave));
                chaves.put("p_id_usuario", adm);
                chaves.put("p_id_usuario_tgt", String.valueOf(idUsuario));
                chaves.put("p_udid", Dispositivo.getUDID(context));
                chaves.put("p_modelo", Dispositivo.getModelo());
                chaves.put("p_app_id", Dispositivo.getAppID(context));
                chaves.put("p_os", Dispositivo.getOS());
                chaves.put("p_versao_os", Dispositivo.getVersaoOS());
                chaves.put("p_versao_app", Dispositivo.getVersaoApp(context));
                chaves.put("p_assinatura", "");

                result = wsf.postString(url + subUrl, chaves);

                resultJson = new JSONObject(result);

                // The message is built before the code check, so success and failure both carry
                // the server's text.
                tm = new TranslateMessage(resultJson.getInt("codigo"), resultJson.getString("mensagem"));

                // On code 0 only ID_USUARIO is overwritten with the target, and ID_USUARIO_ADM
                // keeps its value. Later calls that read ID_USUARIO, such as contacts, avatar and
                // goals, then act for the target, while the admin fallback above keeps the admin
                // id. If no admin id was ever stored, that fallback now yields the target id.
                if (resultJson.getInt("codigo") == 0) {
                    SharedPreferences.Editor editor;

                    editor = sp.edit();

                    editor.putInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), idUsuario);

                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so the next call already sees the new id.
                    editor.apply();
                }
            } catch (Exception e) {
                tm = new TranslateMessage(2, e.getLocalizedMessage());
            }
        } else {
            tm = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return tm;
    }

    public static TranslateMessage preencheDados(Context ctx, String nome, String razaoSocial, String cnpj, String telefone, String email, String senha, String cpf, String dataNascimento, String responsavel, int idUsuario, int idPessoa, boolean isLojista, boolean isRep) {
        // Completes the registration data for an existing user and person id, under the raw base
        // URL. isLojista and isRep go in the JSON body as 1 or 0, so true becomes 1. The admin id
        // follows the same rule as updateUsuario, and success gives cadastro_realizado_cliente.
        TranslateMessage tm;
        WebServiceFactory wsf;

        wsf = new WebServiceFactory();

        if (wsf.isInternetDisponivel(ctx)) {
            // Preferences are read before the try, only for the admin id rule below.
            SharedPreferences sp = ctx.getSharedPreferences("properties_keys", Context.MODE_PRIVATE);

            try {
                StringBuilder url;
                HashMap<String, String> chaves;
                JSONObject body;
                String result;
                JSONObject resultJson;

                url = new StringBuilder();
                url.append(Const.getRawUrl);
                url.append(ctx.getString(R.string.ws_preenche_dados));

                body = new JSONObject();
                body.put("nome", nome);
                body.put("telefone", telefone);
                body.put("email", email);
                body.put("razao_social", razaoSocial);
                body.put("cnpj", cnpj);
                body.put("cpf", cpf);
                body.put("data_nascimento", dataNascimento);
                body.put("responsavel", responsavel);
                // The user and person ids are put as JSON numbers inside the body.
                body.put("id_usuario", idUsuario);
                body.put("id_pessoa", idPessoa);
                body.put("is_lojista", isLojista ? 1 : 0);
                body.put("is_rep", isRep ? 1 : 0);

                chaves = new HashMap<String, String>();
                chaves.put("p_chave", ctx.getString(R.string.ws_chave));
                chaves.put("p_json", body.toString());
                chaves.put("p_udid", Dispositivo.getUDID(ctx));
                chaves.put("p_modelo", Dispositivo.getModelo());
                chaves.put("p_app_id", Dispositivo.getAppID(ctx));
                chaves.put("p_os", Dispositivo.getOS());
                chaves.put("p_versao_os", Dispositivo.getVersaoOS());
                chaves.put("p_versao_app", Dispositivo.getVersaoApp(ctx));

                // If either admin flag is set, the stored admin id is sent, defaulting to "0";
                // otherwise the field is sent empty.
                if (sp.getBoolean(Keys.USUARIO.INSTANCE.getADMIN_APP(), false) || sp.getBoolean(Keys.USUARIO.INSTANCE.getADMIN_REP(), false)) {
                    chaves.put("p_id_usuario_adm", Integer.toString(sp.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO_ADM(), 0)));
                } else {
                    chaves.put("p_id_usuario_adm", "");
                }

                result = wsf.postString(url.toString(), chaves);

                resultJson = new JSONObject(result);

                if (resultJson.getInt("codigo") == 0) {
                    // Success text is shared with insertCliente.
                    tm = new TranslateMessage(0, ctx.getString(R.string.cadastro_realizado_cliente));
                } else {
                    tm = new TranslateMessage(resultJson.getInt("codigo"), resultJson.getString("mensagem"));

                    if (resultJson.has("mensagemdesenvolvedor")) {
                        tm.setMensagemDesenvolvedor(resultJson.getString("mensagemdesenvolvedor"));
                    }
                }
            } catch (JSONException e) {
                tm = new TranslateMessage(2, ctx.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
            }
        } else {
            tm = new TranslateMessage(2, ctx.getString(R.string.nao_ha_conexao_com_internet));
        }

        return tm;
    }

    public static TranslateMessage getPerfil(Context context) {
        // Reads the active profile from the server and returns it as a Perfil payload. It also
        // realigns the stored user and admin ids with the ids the server reports, so later calls
        // act for the user the server has selected.
        TranslateMessage tm;
        WebServiceFactory wsf;

        wsf = new WebServiceFactory();

        if (wsf.isInternetDisponivel(context)) {
            try {
                StringBuilder url;
                HashMap<String, String> chaves;
                String result;
                JSONObject resultJson;
                SharedPreferences sp = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE);

                url = new StringBuilder();
                url.append(Const.getRawUrl);
                url.append(context.getString(R.string.ws_busca_perfil));

                // Both ids default to -1 when missing.
                String idUsuario = Integer.toString(sp.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1));
                String idAdmin = Integer.toString(sp.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO_ADM(), -1));

                chaves = new HashMap<String, String>();
                chaves.put("p_chave", context.getString(R.string.ws_chave));
                chaves.put("p_id_usuario", idUsuario);
                // A missing admin id, read as "-1", is sent as an empty field rather than "-1".
                chaves.put("p_id_usuario_adm", idAdmin.equals("-1") ? "" : idAdmin);
                chaves.put("p_udid", Dispositivo.getUDID(context));
                chaves.put("p_modelo", Dispositivo.getModelo());
                chaves.put("p_app_id", Dispositivo.getAppID(context));
                chaves.put("p_os", Dispositivo.getOS());
                chaves.put("p_versao_os", Dispositivo.getVersaoOS());
                chaves.put("p_versao_app", Dispositivo.getVersaoApp(context));

                result = wsf.postString(url.toString(), chaves);

                resultJson = new JSONObject(result);

                if (resultJson.getInt("codigo") == 0) {
                    JSONObject dados;
                    Perfil perfil;

                    dados = resultJson.getJSONObject("perfil");

                    perfil = new Perfil();

                    // Each profile field is optional and read in its own try, so a value of the
                    // wrong type leaves only that field unset instead of failing the call.
                    if (dados.has("id_perfil_aplicativo")) {
                        try {
                            perfil.setIdPerfil(dados.getInt("id_perfil_aplicativo"));
                        } catch (Exception ex) {
                            // Não faz nada
                        }
                    }

                    if (dados.has("id_perfil_aplicativo_original")) {
                        try {
                            perfil.setIdPerfilOriginal(dados.getInt("id_perfil_aplicativo_original"));
                        } catch (Exception ex) {
                            // Não faz nada
                        }
                    }

                    if (dados.has("tag_perfil_app")) {
                        try {
                            perfil.setNome(dados.getString("tag_perfil_app"));
                        } catch (Exception ex) {
                            // Não faz nada
                        }
                    }

                    if (dados.has("tag_perfil_app_original")) {
                        try {
                            perfil.setNomeOriginal(dados.getString("tag_perfil_app_original"));
                        } catch (Exception ex) {
                            // Não faz nada
                        }
                    }

                    // The editor is committed only inside the branches below, so when neither id
                    // is reported nothing in preferences changes.
                    SharedPreferences.Editor editor = sp.edit();

                    // Example: id_usuario_selecionado "15" and id_usuario "7" store 15 as the
                    // current user and 7 as the admin id, so the session acts as 15 while admin
                    // calls keep using 7.
                    if (dados.has("id_usuario_selecionado") && !TextUtils.isEmpty(dados.getString("id_usuario_selecionado"))) {
                        // Integer.parseInt throws NumberFormatException on a non-numeric value
                        // such as "abc". That exception is caught below with JSONException, so the
                        // call returns code 2 and the editor is never committed.
                        int idNew = Integer.parseInt(dados.getString("id_usuario_selecionado"));

                        editor.putInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), idNew);

                        if (dados.has("id_usuario") && !TextUtils.isEmpty(dados.getString("id_usuario"))) {
                            int idOld = Integer.parseInt(dados.getString("id_usuario"));
                            editor.putInt(Keys.USUARIO.INSTANCE.getID_USUARIO_ADM(), idOld);
                        } else {
                            // Without a reported id_usuario the admin id is removed, so later
                            // fallbacks in getSelecaoUsuariosAdmin and alteraPerfilAdmin use the
                            // current user id.
                            editor.remove(Keys.USUARIO.INSTANCE.getID_USUARIO_ADM());
                        }

                        editor.commit();
                    } else if (dados.has("id_usuario") && !TextUtils.isEmpty(dados.getString("id_usuario"))) {
                        int idOld = Integer.parseInt(dados.getString("id_usuario"));

                        editor.putInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), idOld);

                        editor.commit();
                    }

                    // Perfil is the payload whether or not any of its optional fields were set.
                    tm = new TranslateMessage(0, context.getString(R.string.resultado_busca), null, perfil);
                } else {
                    tm = new TranslateMessage(resultJson.getInt("codigo"), resultJson.getString("mensagem"));

                    if (resultJson.has("mensagemdesenvolvedor")) {
                        tm.setMensagemDesenvolvedor(resultJson.getString("mensagemdesenvolvedor"));
                    }
                }
            } catch (JSONException | NumberFormatException e) {
                // Both JSON and number-parse failures land here as code 2; any id written to the
                // editor but not yet committed is discarded.
                tm = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
            }
        } else {
            tm = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return tm;
    }

    public static TranslateMessage getVersaoApp(Context context) {
        // Asks for the version published for the platform "ANDROID" and returns the server's
        // "versao" string as the payload of a code 0 result. It sends only the key and the
        // platform, with no device fields or user id.
        TranslateMessage tm;
        WebServiceFactory wsf;

        wsf = new WebServiceFactory();

        if (wsf.isInternetDisponivel(context)) {
            try {
                StringBuilder url;
                HashMap<String, String> chaves;
                String result;
                JSONObject resultJson;

                url = new StringBuilder();
                url.append(Const.getRawUrl);
                url.append(context.getString(R.string.ws_versao_app));

                Log.e("ERRO", url.toString());

                chaves = new HashMap<String, String>();
                chaves.put("p_chave", context.getString(R.string.ws_chave));
                // The platform name is fixed in code, not taken from Dispositivo.getOS.
                chaves.put("p_plataforma", "ANDROID");

                result = wsf.postString(url.toString(), chaves);

                Log.e("ERRO", result);

                resultJson = new JSONObject(result);

                if (resultJson.getInt("codigo") == 0) {
                    // The version is returned as text, and this method makes no comparison with
                    // the installed app version.
                    tm = new TranslateMessage(0, context.getString(R.string.resultado_busca), null, resultJson.getString("versao"));
                } else {
                    // A non-zero code returns no version, only the server's code and message.
                    tm = new TranslateMessage(resultJson.getInt("codigo"), resultJson.getString("mensagem"));

                    if (resultJson.has("mensagemdesenvolvedor")) {
                        tm.setMensagemDesenvolvedor(resultJson.getString("mensagemdesenvolvedor"));
                    }
                }
            } catch (JSONException e) {
                tm = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
            }
        } else {
            tm = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return tm;
    }
}
