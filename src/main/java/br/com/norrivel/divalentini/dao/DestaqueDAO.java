/*
 * Fetches highlight items (destaques), their categories and menu buttons from a web service, and
 * turns each JSON reply into model objects wrapped in a TranslateMessage. Every method follows the
 * same path. It checks connectivity through WebServiceFactory and builds a POST form with the key
 * from resources, the user id and device data from Dispositivo. It then posts to a base URL joined
 * with a method name read from string resources and parses the reply. A "codigo" of 0 yields a
 * payload; any other code is copied along with the server's "mensagem" and optional developer
 * message. Parse failures and missing connectivity both yield code 2 with a localized message, and
 * the methods share no state apart from the preferences written by getBotoesServicos.
 */
package br.com.norrivel.divalentini.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.factory.WebServiceFactory;
import br.com.norrivel.divalentini.helper.Const;
import br.com.norrivel.divalentini.helper.Dispositivo;
import br.com.norrivel.divalentini.helper.Keys;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.CategoriaDestaque;
import br.com.norrivel.divalentini.model.Destaque;
import br.com.norrivel.divalentini.model.DetalheConteudo;
import br.com.norrivel.divalentini.model.Formulario;
import br.com.norrivel.divalentini.model.ObjetoMenu;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods. Each one waits for its reply on the calling thread, because
 * postString hands back the body directly, and assigns result on every branch, so a
 * TranslateMessage is always returned.
 */
public class DestaqueDAO {

    /**
     * Recupera os destaques do app
     *
     * @param context
     * @param idUsuario
     * @return TranslateMessage
     */
    public static TranslateMessage getDestaquesHome(Context context, int idUsuario){
        // On success the payload is either the destaques list alone or a two-element Object[] of
        // that list and a Formulario when the reply has "formulario", so callers must check the
        // runtime type before casting.
        WebServiceFactory webServiceFactory = new WebServiceFactory();
        TranslateMessage result = null;
        // Without connectivity no request is sent and the method returns code 2 with the
        // no-connection message.
        if(webServiceFactory.isInternetDisponivel(context)){
            // The home list uses Const.getRawUrl as its base, while getDestaque and
            // getCategoriaBotoes use Const.getUrl; the method name is appended with no separator.
            String url = Const.getRawUrl;
            String metodo = context.getString(R.string.ws_destaques_home);

            // Colocando os parâmetros
            HashMap<String, String> params = new HashMap<>();
            // Every method here sends this same key, user id and device set, and adds its own ids
            // beside them; a HashMap gives the form fields no fixed order.
            params.put("p_chave", context.getString(R.string.ws_chave));
            params.put("p_id_usuario", Integer.toString(idUsuario));
            params.put("p_udid", Dispositivo.getUDID(context));
            params.put("p_modelo", Dispositivo.getModelo());
            params.put("p_app_id", Dispositivo.getAppID(context));
            params.put("p_os", Dispositivo.getOS());
            params.put("p_versao_os", Dispositivo.getVersaoOS());
            params.put("p_versao_app", Dispositivo.getVersaoApp(context));

            // Recupera o resultado do WS
            String response = webServiceFactory.postString(url + metodo, params);
            // This catch takes any exception raised while parsing, not only JSON and date errors,
            // and turns it into code 2.
            try {
                JSONObject jsonObject = new JSONObject(response);
                // Define o resultado
                if(jsonObject.getInt("codigo") == 0){
                    // Constroi o formato de data
                    Locale l = new Locale("pt", "BR");
                    // The format is built once per call and reused for every item; it parses in
                    // the device's default time zone, so "2013-01-15 00:00:00" becomes local
                    // midnight on that day.
                    SimpleDateFormat sdfDataBanco = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", l); // Recebe 2013-01-15 00:00:00
                    String p_destaques = "destaques";
                    JSONArray jsonArray = jsonObject.getJSONArray(p_destaques);
                    List<Destaque> destaques = new ArrayList<>();

                    // Items keep the server's order; an empty array gives an empty list and still
                    // returns code 0.
                    for (int i = 0; i < jsonArray.length(); i++){
                        JSONObject obj = jsonArray.getJSONObject(i);

                        Destaque destaque = new Destaque();

                        // Fields are read with getInt and getString, so one item missing a key
                        // throws JSONException and fails the whole call with code 2 instead of
                        // skipping that item.
                        destaque.setId(obj.getInt("id_destaque"));
                        destaque.setIdCategoriaDestaque(obj.getInt("id_categoria"));
                        destaque.setTitulo(obj.getString("nome"));
                        destaque.setImagem(obj.getString("link_arquivo_capa"));
                        destaque.setUrlArquivo(obj.getString("url_arquivo"));
                        destaque.setTipo(obj.getString("tipo"));
                        // Sharing is enabled only for the exact text "1": values such as "0", ""
                        // or "true" all give false.
                        destaque.setCompartilhar(obj.getString("permite_compartilhar").equals("1"));
                        destaque.setConteudo(obj.getString("conteudo"));
                        destaque.setPreviaConteudo(obj.getString("previa_conteudo"));
                        // An empty data_inicial leaves the date null; any other text must match
                        // the pattern exactly, or the ParseException aborts the whole list.
                        if(TextUtils.isEmpty(obj.getString("data_inicial"))){
                            destaque.setDataInicial(null);
                        }else{
                            // Recupera a data do destaque
                            Calendar dataFeed = Calendar.getInstance(l);
                            // The parsed Date is placed in a Calendar built with the same pt-BR
                            // locale as the formatter.
                            dataFeed.setTime(sdfDataBanco.parse(obj.getString("data_inicial")));
                            destaque.setDataInicial(dataFeed);
                        }

                        destaques.add(destaque);
                    }

                    // Verifica se há formulário
                    if(jsonObject.has("formulario")){
                        JSONObject jsonPopup = jsonObject.getJSONObject("formulario");
                        Formulario formulario = new Formulario();
                        formulario.setId(jsonPopup.getInt("id_formulario"));
                        formulario.setTitulo(jsonPopup.getString("titulo"));
                        formulario.setMensagem(jsonPopup.getString("mensagem"));
                        // The button text comes from local resources, not from the reply; only id,
                        // title and message are read from "formulario".
                        formulario.setTextoBotaoSalvar(context.getString(R.string.entendido));

                        // Index 0 holds the destaques list and index 1 the Formulario; callers
                        // read them by these positions.
                        Object[] dados = new Object[2];
                        dados[0] = destaques;
                        dados[1] = formulario;

                        result = new TranslateMessage(0, context.getString(R.string.resultado_busca), null, dados);
                    }else{
                        result = new TranslateMessage(0, context.getString(R.string.resultado_busca), null, destaques);
                    }

                }else{
                    // A nonzero code is passed through with the server's own message, and the
                    // developer message is set only when the reply contains it.
                    result = new TranslateMessage(jsonObject.getInt("codigo"), jsonObject.getString("mensagem"));
                    if(jsonObject.has("mensagemdesenvolvedor")){
                        result.setMensagemDesenvolvedor(jsonObject.getString("mensagemdesenvolvedor"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The exception message goes in as the third constructor argument, next to the
                // localized processing-error text.
                result = new TranslateMessage(2, context.getString(R.string.erro_processar_dados_servidor), e.getMessage());
            }
        }else{
            result = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }
        return result;
    }

    // Busca Destaques por categoria
    public static TranslateMessage getDestaquesByCategoria(Context context, int idUsuario, int idCategoria){
        // Sends the home request plus p_id_categoria. The list goes to setParams as Object[]{list,
        // category name} when the reply has "cat_nome", and otherwise to setObj as the bare list,
        // so callers must look in both places.
        WebServiceFactory webServiceFactory = new WebServiceFactory();
        TranslateMessage result = null;
        if(webServiceFactory.isInternetDisponivel(context)){
            String url = Const.getRawUrl;
            String metodo = context.getString(R.string.ws_busca_destaques_by_categoria);

            // Colocando os parâmetros
            HashMap<String, String> params = new HashMap<>();
            params.put("p_chave", context.getString(R.string.ws_chave));
            params.put("p_id_usuario", Integer.toString(idUsuario));
            params.put("p_id_categoria", Integer.toString(idCategoria));
            params.put("p_udid", Dispositivo.getUDID(context));
            params.put("p_modelo", Dispositivo.getModelo());
            params.put("p_app_id", Dispositivo.getAppID(context));
            params.put("p_os", Dispositivo.getOS());
            params.put("p_versao_os", Dispositivo.getVersaoOS());
            params.put("p_versao_app", Dispositivo.getVersaoApp(context));

            // Recupera o resultado do WS
            String response = webServiceFactory.postString(url + metodo, params);
            // Only JSON and date parse errors are caught in this method.
            try{
                JSONObject jsonObject = new JSONObject(response);
                // Define o resultado
                if(jsonObject.getInt("codigo") == 0){

                    String p_destaques = "destaques";
                    JSONArray jsonArray = jsonObject.getJSONArray(p_destaques);
                    List<Destaque> destaques = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++){
                        JSONObject obj = jsonArray.getJSONObject(i);
                        // Formatação da Data
                        Locale l = new Locale("pt", "BR");
                        SimpleDateFormat sdfDataBanco = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", l); // Recebe 2013-01-15 00:00:00

                        String host = Const.getUrl;
                        String display = context.getString(R.string.ws_display_img);
                        String paramString = "?p_chave=";
                        String chave = context.getString(R.string.ws_chave);
                        String linkImagem = obj.getString("link_imagem");
                        // The fallback image URL is host, display path, "?p_chave=", key and
                        // link_imagem joined directly. Any further separator must already be in
                        // link_imagem: "&p_arquivo=7" yields "...?p_chave=" + key +
                        // "&p_arquivo=7". link_imagem is required even when link_arquivo is used.
                        StringBuilder urlImagem = new StringBuilder(host).append(display).append(paramString).append(chave).append(linkImagem);

                        Destaque destaque = new Destaque();

                        destaque.setId(obj.getInt("id_destaque"));
                        destaque.setIdCategoriaDestaque(obj.getInt("id_categoria"));
                        destaque.setTitulo(obj.getString("nome"));
                        // Usa o arquivo do destaque ou, na falta dele, a imagem
                        if(obj.has("link_arquivo")){
                            destaque.setImagem(obj.getString("link_arquivo"));
                        }else{
                            destaque.setImagem(urlImagem.toString());
                        }
                        destaque.setTipo(obj.getString("tipo"));
                        destaque.setUrlArquivo(obj.getString("url_arquivo"));
                        destaque.setCompartilhar(obj.getString("permite_compartilhar").equals("1"));
                        destaque.setConteudo(obj.getString("conteudo"));
                        destaque.setPreviaConteudo(obj.getString("previa_conteudo"));
                        if(TextUtils.isEmpty(obj.getString("data_inicial"))){
                            destaque.setDataInicial(null);
                        }else{
                            // Recupera a data do destaque
                            Calendar dataFeed = Calendar.getInstance(l);
                            dataFeed.setTime(sdfDataBanco.parse(obj.getString("data_inicial")));
                            destaque.setDataInicial(dataFeed);
                        }

                        destaques.add(destaque);
                    }

                    // The success message is created before the payload is attached, so both
                    // branches below return code 0.
                    result = new TranslateMessage(0, context.getString(R.string.resultado_busca));
                    // Verifica se possui NOME da CATEGORIA
                    if(jsonObject.has("cat_nome")){
                        // Recebe os parâmetros
                        Object[] dados = {destaques, jsonObject.getString("cat_nome")};
                        result.setParams(dados);
                    }else{
                        result.setObj(destaques);
                    }
                }else{
                    result = new TranslateMessage(jsonObject.getInt("codigo"), jsonObject.getString("mensagem"));
                    if(jsonObject.has("mensagemdesenvolvedor")){
                        result.setMensagemDesenvolvedor(jsonObject.getString("mensagemdesenvolvedor"));
                    }
                }
            } catch (JSONException | ParseException e) {
                result = new TranslateMessage(2, context.getString(R.string.erro_processar_dados_servidor), e.getMessage());
            }

        }else{
            result = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }
        return result;
    }

    /**
     * Recupera o detalhamento de um Destaque de acordo com o ID
     *
     * @param context
     * @param idUsuario
     * @param idDestaque
     * @return TranslateMessage
     */
    public static TranslateMessage getDestaque(Context context, int idUsuario, int idDestaque){
        // Returns a single Destaque whose detail content is built from its "imagens" array; unlike
        // the list methods, it reads no conteudo, preview, cover image or date.
        WebServiceFactory webServiceFactory = new WebServiceFactory();
        TranslateMessage result;
        if(webServiceFactory.isInternetDisponivel(context)){
            String url = Const.getUrl;
            String metodo = context.getString(R.string.ws_busca_destaque);

            // Colocando os parâmetros
            HashMap<String, String> params = new HashMap<>();
            params.put("p_chave", context.getString(R.string.ws_chave));
            params.put("p_id_usuario", Integer.toString(idUsuario));
            params.put("p_id_destaque", Integer.toString(idDestaque));
            params.put("p_udid", Dispositivo.getUDID(context));
            params.put("p_modelo", Dispositivo.getModelo());
            params.put("p_app_id", Dispositivo.getAppID(context));
            params.put("p_os", Dispositivo.getOS());
            params.put("p_versao_os", Dispositivo.getVersaoOS());
            params.put("p_versao_app", Dispositivo.getVersaoApp(context));

            // Recupera o resultado do WS

            String response = webServiceFactory.postString(url + metodo, params);
            try {
                JSONObject jsonObject = new JSONObject(response);
                // Define o resultado
                if(jsonObject.getInt("codigo") == 0){
                    // The item sits under "destaque", and its "imagens" array is required,
                    // although it may be empty.
                    JSONObject obj = jsonObject.getJSONObject("destaque");

                    List<DetalheConteudo> detalhesConteudos = new ArrayList<>();
                    JSONArray arrayImagens = obj.getJSONArray("imagens");
                    for (int i = 0; i < arrayImagens.length(); i++){
                        JSONObject objImagem = arrayImagens.getJSONObject(i);

                        DetalheConteudo imagem = new DetalheConteudo();

                        String host = Const.getUrl;
                        String display = context.getString(R.string.ws_display_img);
                        String chave = context.getString(R.string.ws_chave);
                        String linkImagem = objImagem.getString("link_imagem");
                        imagem.setId(objImagem.getInt("id_destaque_arquivo"));
                        imagem.setConteudo("");
                        // Each image entry gets type 'A' and an empty conteudo, and these image
                        // entries are the only ones placed in the detail list.
                        imagem.setTipo('A');
                        // The URL is built as in the category search: for key K and link_imagem L
                        // the result is getUrl, display path, "?p_chave=", K and L, joined with no
                        // other separator.
                        imagem.setUrl(host + display + "?p_chave=" + chave + linkImagem);

                        detalhesConteudos.add(imagem);
                    }

                    Destaque destaque = new Destaque();

                    destaque.setId(obj.getInt("id_destaque"));
                    destaque.setIdCategoriaDestaque(obj.getInt("id_categoria"));
                    destaque.setTitulo(obj.getString("nome"));
                    destaque.setDetalheConteudo(detalhesConteudos);
                    destaque.setTipo(obj.getString("tipo"));
                    destaque.setUrlArquivo(obj.getString("url_arquivo"));
                    destaque.setCompartilhar(obj.getString("permite_compartilhar").equals("1"));

                    // The payload is the single Destaque, not a list.
                    result = new TranslateMessage(0, context.getString(R.string.resultado_busca), null, destaque);
                }else{
                    result = new TranslateMessage(jsonObject.getInt("codigo"), jsonObject.getString("mensagem"));
                    if(jsonObject.has("mensagemdesenvolvedor")){
                        result.setMensagemDesenvolvedor(jsonObject.getString("mensagemdesenvolvedor"));
                    }
                }
            } catch (JSONException e) {
                result = new TranslateMessage(2, context.getString(R.string.erro_processar_dados_servidor), e.getMessage());
            }

        }else{
            result = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }
        return result;
    }

    /**
     * Recupera as categorias de destaques e os botões de menu do app
     *
     * @param context
     * @param idUsuario
     * @return TranslateMessage
     */
    public static TranslateMessage getCategoriaBotoes(Context context, int idUsuario){
        // Parses two required arrays from one reply, "categorias" and "objetos"; the payload is
        // Object[]{categories, filtered menu objects}.
        WebServiceFactory webServiceFactory = new WebServiceFactory();
        TranslateMessage result;
        if(webServiceFactory.isInternetDisponivel(context)){
            String url = Const.getUrl;
            String metodo = context.getString(R.string.ws_categorias_destaques_btns);

            // Colocando os parâmetros
            HashMap<String, String> params = new HashMap<>();
            params.put("p_chave", context.getString(R.string.ws_chave));
            params.put("p_id_usuario", Integer.toString(idUsuario));
            params.put("p_udid", Dispositivo.getUDID(context));
            params.put("p_modelo", Dispositivo.getModelo());
            params.put("p_app_id", Dispositivo.getAppID(context));
            params.put("p_os", Dispositivo.getOS());
            params.put("p_versao_os", Dispositivo.getVersaoOS());
            params.put("p_versao_app", Dispositivo.getVersaoApp(context));

            // Recupera o resultado do WS

            String response = webServiceFactory.postString(url + metodo, params);
            try {
                JSONObject jsonObject = new JSONObject(response);
                // Define o resultado
                if(jsonObject.getInt("codigo") == 0){

                    String p_categorias = "categorias";
                    JSONArray jsonArray = jsonObject.getJSONArray(p_categorias);
                    List<CategoriaDestaque> categorias = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++){
                        JSONObject obj = jsonArray.getJSONObject(i);

                        CategoriaDestaque categoria = new CategoriaDestaque();

                        categoria.setId(obj.getInt("id_categoria"));
                        categoria.setTitulo(obj.getString("titulo"));
                        // The icon is a full display URL built from link_imagem, whereas
                        // getCategoriasDestaques stores the raw link_imagem instead.
                        categoria.setIcone(Const.getUrl + context.getString(R.string.ws_display_img) + "?p_chave=" + context.getString(R.string.ws_chave) + obj.getString("link_imagem"));
                        categoria.setQtdNaoLido(obj.getInt("nao_lido"));
                        categoria.setTipo(obj.getString("tipo"));
                        categoria.setLink(obj.getString("link"));

                        // A category carries a nested Destaque only when id_destaque exists and is
                        // non-empty; the id is read as text and parsed, so "42" gives 42.
                        if(obj.has("id_destaque") && obj.getString("id_destaque").length() > 0){
                            Destaque destaque = new Destaque();
                            destaque.setId(Integer.parseInt(obj.getString("id_destaque")));
                            // The nested Destaque takes the category's id from the row it was read
                            // from, and its title and link come from the *_destaque fields.
                            destaque.setIdCategoriaDestaque(categoria.getId());
                            destaque.setTipo(obj.getString("tipo_destaque"));
                            destaque.setTitulo(obj.getString("descricao_destaque"));
                            destaque.setUrlArquivo(obj.getString("link_destaque"));

                            categoria.setDestaque(destaque);
                        }

                        categorias.add(categoria);
                    }

                    JSONArray jsonObjetos = jsonObject.getJSONArray("objetos");
                    List<ObjetoMenu> objetos = new ArrayList<>();

                    for (int i = 0; i < jsonObjetos.length(); i++){
                        JSONObject obj = jsonObjetos.getJSONObject(i);
                        // An entry without id_objeto is checked against the allowed list as the
                        // empty string.
                        String idObjeto = "";
                        if(obj.has("id_objeto"))
                            idObjeto = obj.getString("id_objeto");

                        // Only ids contained in Keys' allowed-buttons array are kept, in reply
                        // order; contains compares the strings with equals.
                        if (Arrays.asList(Keys.INSTANCE.getBOTOES_MENU_PERMITIDOS()).contains(idObjeto)){
                            ObjetoMenu objetoMenu = new ObjetoMenu();
                            objetoMenu.setIdObjeto(idObjeto);

                            // Title and image are optional, and when absent the ObjetoMenu keeps
                            // whatever its constructor set.
                            if(obj.has("titulo"))
                                objetoMenu.setTitulo(obj.getString("titulo"));
                            if(obj.has("imagem"))
                                objetoMenu.setImagem(obj.getString("imagem"));

                            objetos.add(objetoMenu);
                        }
                    }


                    // Index 0 holds the category list and index 1 the filtered menu objects.
                    Object[] dados = new Object[2];
                    dados[0] = categorias;
                    dados[1] = objetos;

                    result = new TranslateMessage(0, context.getString(R.string.resultado_busca), null, dados);
                }else{
                    result = new TranslateMessage(jsonObject.getInt("codigo"), jsonObject.getString("mensagem"));
                    if(jsonObject.has("mensagemdesenvolvedor")){
                        result.setMensagemDesenvolvedor(jsonObject.getString("mensagemdesenvolvedor"));
                    }
                }
            } catch (JSONException e) {
                result = new TranslateMessage(2, context.getString(R.string.erro_processar_dados_servidor), e.getMessage());
            }

        }else{
            result = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }
        return result;
    }

    // Busca os Botões de Serviços
    public static TranslateMessage getBotoesServicos(Context context, int idUsuario){
        // Returns the filtered menu objects and, only on code 0, syncs the "funcionalidades" entry
        // in the "properties_keys" preferences.
        WebServiceFactory webServiceFactory = new WebServiceFactory();
        TranslateMessage result = null;
        if(webServiceFactory.isInternetDisponivel(context)){
            String url = Const.getRawUrl;
            String metodo = context.getString(R.string.ws_botoes_servicos);

            // Colocando os parâmetros
            HashMap<String, String> params = new HashMap<>();
            params.put("p_chave", context.getString(R.string.ws_chave));
            params.put("p_id_usuario", Integer.toString(idUsuario));
            params.put("p_udid", Dispositivo.getUDID(context));
            params.put("p_modelo", Dispositivo.getModelo());
            params.put("p_app_id", Dispositivo.getAppID(context));
            params.put("p_os", Dispositivo.getOS());
            params.put("p_versao_os", Dispositivo.getVersaoOS());
            params.put("p_versao_app", Dispositivo.getVersaoApp(context));

            // Recupera o resultado do WS
            String response = webServiceFactory.postString(url + metodo, params);
            try {
                JSONObject jsonObject = new JSONObject(response);
                // Define o resultado
                if(jsonObject.getInt("codigo") == 0){
                    // The "objetos" array is required; without it the call returns code 2 and the
                    // preferences are left unchanged.
                    JSONArray jsonArray = jsonObject.getJSONArray("objetos");
                    List<ObjetoMenu> objetos = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++){
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String idObjeto = "";
                        if(obj.has("id_objeto"))
                            idObjeto = obj.getString("id_objeto");

                        if (Arrays.asList(Keys.INSTANCE.getBOTOES_MENU_PERMITIDOS()).contains(idObjeto)){
                            ObjetoMenu objetoMenu = new ObjetoMenu();
                            objetoMenu.setIdObjeto(idObjeto);

                            if(obj.has("titulo"))
                                objetoMenu.setTitulo(obj.getString("titulo"));
                            if(obj.has("imagem"))
                                objetoMenu.setImagem(obj.getString("imagem"));

                            objetos.add(objetoMenu);
                        }
                    }

                    // Verifica se existe FUNCIONALIDADES na resposta do servidor
                    if(jsonObject.has("funcionalidades")){
                        // This runs only after every menu object has parsed. The array is saved as
                        // its JSON text, and commit writes synchronously before the method
                        // returns.
                        SharedPreferences preferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("funcionalidades", jsonObject.getJSONArray("funcionalidades").toString());
                        editor.commit();
                    }else{
                        // Remove as Funcionalidades já salvas
                        SharedPreferences preferences = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.remove("funcionalidades");
                        editor.commit();
                    }

                    // The payload is the filtered list alone, which is empty when no id is
                    // allowed.
                    result = new TranslateMessage(0, context.getString(R.string.resultado_busca), null, objetos);
                }else{
                    result = new TranslateMessage(jsonObject.getInt("codigo"), jsonObject.getString("mensagem"));
                    if(jsonObject.has("mensagemdesenvolvedor")){
                        result.setMensagemDesenvolvedor(jsonObject.getString("mensagemdesenvolvedor"));
                    }
                }
            } catch (JSONException e) {
                result = new TranslateMessage(2, context.getString(R.string.erro_processar_dados_servidor), e.getMessage());
            }
        }else{
            result = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }
        return result;
    }

    // Busca categorias de destaques
    public static TranslateMessage getCategoriasDestaques(Context context, int idUsuario){
        // The payload is the category list alone; each row may carry a nested Destaque with
        // content, preview and date, which getCategoriaBotoes does not read.
        WebServiceFactory webServiceFactory = new WebServiceFactory();
        TranslateMessage result = null;

        if(webServiceFactory.isInternetDisponivel(context)){
            String url = Const.getRawUrl;
            String metodo = context.getString(R.string.ws_categorias_destaques);

            // Colocando os parâmetros
            HashMap<String, String> params = new HashMap<>();
            params.put("p_chave", context.getString(R.string.ws_chave));
            params.put("p_id_usuario", Integer.toString(idUsuario));
            params.put("p_udid", Dispositivo.getUDID(context));
            params.put("p_modelo", Dispositivo.getModelo());
            params.put("p_app_id", Dispositivo.getAppID(context));
            params.put("p_os", Dispositivo.getOS());
            params.put("p_versao_os", Dispositivo.getVersaoOS());
            params.put("p_versao_app", Dispositivo.getVersaoApp(context));

            // Recupera o resultado do WS
            String response = webServiceFactory.postString(url + metodo, params);
            try{
                JSONObject jsonObject = new JSONObject(response);
                // Formatação da DATA
                Locale l = new Locale("pt", "BR");
                // Built before the code check, this format is only used when a row has a nested
                // destaque with a non-empty date.
                SimpleDateFormat sdfDataBanco = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", l); // Recebe 2013-01-15 00:00:00

                // Define o resultado
                if(jsonObject.getInt("codigo") == 0){

                    String p_categorias = "categorias";
                    JSONArray jsonArray = jsonObject.getJSONArray(p_categorias);
                    List<CategoriaDestaque> categorias = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++){
                        JSONObject obj = jsonArray.getJSONObject(i);

                        CategoriaDestaque categoria = new CategoriaDestaque();

                        categoria.setId(obj.getInt("id_categoria"));
                        categoria.setTitulo(obj.getString("titulo"));
                        categoria.setQtdNaoLido(obj.getInt("nao_lido"));
                        categoria.setTipo(obj.getString("tipo"));
                        categoria.setLink(obj.getString("link"));
                        // link_imagem is kept raw here, and no display URL is built from it.
                        categoria.setLinkImagem(obj.getString("link_imagem"));

                        // Verifica se na LINHA possui DESTAQUE
                        if(obj.has("id_destaque") && obj.getString("id_destaque").length() > 0){
                            Destaque destaque = new Destaque();
                            destaque.setId(Integer.parseInt(obj.getString("id_destaque")));
                            destaque.setIdCategoriaDestaque(categoria.getId());
                            destaque.setTipo(obj.getString("tipo_destaque"));
                            destaque.setTitulo(obj.getString("descricao_destaque"));
                            // Once a nested destaque is read, the row must also have every key
                            // below, or the whole call fails with code 2.
                            destaque.setImagem(obj.getString("link_arquivo"));
                            destaque.setUrlArquivo(obj.getString("url_arquivo"));
                            destaque.setConteudo(obj.getString("conteudo"));
                            destaque.setPreviaConteudo(obj.getString("previa_conteudo"));

                            // An empty date stays null; any other value must match "yyyy-MM-dd
                            // HH:mm:ss", or the ParseException fails the whole call.
                            if(TextUtils.isEmpty(obj.getString("data_inicial"))){
                                destaque.setDataInicial(null);
                            }else{
                                // Recupera a data do destaque
                                Calendar dataFeed = Calendar.getInstance(l);
                                dataFeed.setTime(sdfDataBanco.parse(obj.getString("data_inicial")));
                                destaque.setDataInicial(dataFeed);
                            }

                            categoria.setDestaque(destaque);
                        }

                        categorias.add(categoria);
                    }

                    // Categories keep the reply's order, and the result comes back with code 0
                    // even when the list is empty.
                    result = new TranslateMessage(0, context.getString(R.string.resultado_busca), null, categorias);
                }else{
                    result = new TranslateMessage(jsonObject.getInt("codigo"), jsonObject.getString("mensagem"));
                    if(jsonObject.has("mensagemdesenvolvedor")){
                        result.setMensagemDesenvolvedor(jsonObject.getString("mensagemdesenvolvedor"));
                    }
                }
            }catch(JSONException | ParseException e){
                result = new TranslateMessage(2, context.getString(R.string.erro_processar_dados_servidor), e.getMessage());
            }
        }else{
            result = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        }

        return result;
    }
}
