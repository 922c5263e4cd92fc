/*
 * Wraps the product web-service calls: listing ready-stock items, loading one such item with its
 * images and size grid, requesting an item, looking up products by EAN, registering a lookup with
 * invoice fields or a file, and fetching a count. Each method repeats one pattern: check
 * connectivity, build a form map with the app key, user id and six device fields, post it, parse
 * the JSON, and return a TranslateMessage whose data depends on the call. getProdutos returns an
 * id_consulta that either registraProduto overload can take as idConsulta. Failures become code 2,
 * for being offline or for a reply that does not parse.
 */
package br.com.norrivel.divalentini.dao;

import android.content.Context;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.factory.WebServiceFactory;
import br.com.norrivel.divalentini.helper.Const;
import br.com.norrivel.divalentini.helper.Dispositivo;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.Grade;
import br.com.norrivel.divalentini.model.Produto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mixes static and instance methods; none touch fields, so either kind can be called without any
 * prior set-up.
 */
public class ProdutoDAO {
    /**
     * On code 0 the data is a List<Produto>, and the message is the local resultado_busca string
     * rather than the server's mensagem.
     */
    public TranslateMessage getProntaEntrega(Context context, int idUsuario) {
        WebServiceFactory wsf = new WebServiceFactory();
        TranslateMessage retorno;
        if(wsf.isInternetDisponivel(context)) {
            String url = Const.getUrl;
            String endPoint = context.getString(R.string.ws_pronta_entrega);
            HashMap<String, String> parametros = new HashMap<>();
            parametros.put("p_chave", context.getString(R.string.ws_chave));
            parametros.put("p_id_usuario", Integer.toString(idUsuario));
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
                if(codigo == 0) {
                    JSONArray jsonRetorno = jsonObj.getJSONArray("pronta_entrega");
                    List<Produto> produtoList = new ArrayList<>();
                    for(int i = 0; i < jsonRetorno.length(); i++) {
                        JSONObject jsonProduto = jsonRetorno.getJSONObject(i);
                        List<String> imagens = new ArrayList<>();
                        // Each product gets a one-element image list holding link_imagem as sent,
                        // with no display-image prefix as PremioDAO adds.
                        imagens.add(jsonProduto.getString("link_imagem"));
                        Produto produto = new Produto();
                        // The id is read as a string here, while getProdutoProntaEntrega takes the
                        // same id as an int parameter.
                        produto.setId(jsonProduto.getString("id_pronta_entrega"));
                        produto.setReferencia(jsonProduto.getString("referencia"));
                        // BigDecimal.valueOf uses the double's canonical decimal form. For
                        // example, 0.1 stays 0.1.
                        produto.setValor(BigDecimal.valueOf(jsonProduto.getDouble("preco")));
                        produto.setImagens(imagens);
                        produtoList.add(produto);
                    }

                    retorno = new TranslateMessage(0, context.getString(R.string.resultado_busca), null, produtoList);
                } else {
                    retorno = new TranslateMessage(jsonObj.getInt("codigo"), jsonObj.getString("mensagem"));
                    // has() guards the optional developer message, because getString on a missing
                    // key would throw and turn a server error into code 2.
                    if(jsonObj.has("mensagemdesenvolvedor"))
                        retorno.setMensagemDesenvolvedor(jsonObj.getString("mensagemdesenvolvedor"));
                }
            }catch(JSONException e) {
                // Any missing or mistyped field in any item ends here, so the caller never sees a
                // partial list.
                retorno = new TranslateMessage(2, context.getString(R.string.erro_processar_dados_servidor), e.getMessage());
            }
        } else
            retorno = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        return retorno;
    }

    /**
     * All of id, referencia and preco are sent as form strings; preco is forwarded exactly as the
     * caller gives it. On code 0 the data is a single Produto.
     */
    public static TranslateMessage getProdutoProntaEntrega(Context context, int idProntaEntrega, String referencia, String preco, int idUsuario) {
        WebServiceFactory wsf = new WebServiceFactory();
        TranslateMessage retorno;
        if(wsf.isInternetDisponivel(context)) {
            String url = Const.getUrl;
            String endPoint = context.getString(R.string.ws_pronta_entrega_item);
            HashMap<String, String> parametros = new HashMap<>();
            parametros.put("p_chave", context.getString(R.string.ws_chave));
            parametros.put("p_id_usuario", Integer.toString(idUsuario));
            parametros.put("p_id_pronta_entrega", Integer.toString(idProntaEntrega));
            parametros.put("p_referencia", referencia);
            parametros.put("p_preco", preco);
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
                if(codigo == 0) {
                    JSONObject jsonRetorno = jsonObj.getJSONObject("pronta_entrega");
                    // Both arrays are required; a missing imagens or grade key throws and yields
                    // code 2 rather than a product with empty lists.
                    JSONArray imagens = jsonRetorno.getJSONArray("imagens");
                    JSONArray grade = jsonRetorno.getJSONArray("grade");
                    List<String> list = new ArrayList<>();
                    List<List<Grade>> listGrades = new ArrayList<>();
                    List<Grade> gradesItem = new ArrayList<>();
                    for(int i = 0; i < imagens.length(); i++) {
                        JSONObject in = imagens.getJSONObject(i);
                        // Here imagens is an array of objects, and only each object's link_imagem
                        // is kept.
                        list.add(in.getString("link_imagem"));
                    }
                    // An empty imagens array gets one fallback entry, the display-image endpoint
                    // carrying only the key, so the list always has at least one URL.
                    if(list.size() <= 0)
                        list.add(Const.getUrl + context.getString(R.string.ws_display_img) + "?p_chave=" + context.getString(R.string.ws_chave));
                    // Each grid entry maps id_pronta_entrega_grade to id, id_grade_item to
                    // idGrade, numero as text and quantidade as the per-size count.
                    for(int i = 0; i < grade.length(); i++) {
                        JSONObject gri = grade.getJSONObject(i);
                        Grade graded = new Grade();
                        graded.setId(gri.getInt("id_pronta_entrega_grade"));
                        graded.setIdGrade(gri.getInt("id_grade_item"));
                        graded.setNumero(gri.getString("numero"));
                        graded.setQtd(gri.getInt("quantidade"));
                        gradesItem.add(graded);
                    }
                    // The grid is wrapped as a single inner list, so the product's grade list has
                    // exactly one element; three sizes give [[g1, g2, g3]].
                    listGrades.add(gradesItem);
                    Produto produto = new Produto();
                    produto.setId(jsonRetorno.getString("id_pronta_entrega"));
                    produto.setImagens(list);
                    produto.setValor(BigDecimal.valueOf(jsonRetorno.getDouble("preco")));
                    // referencia on the product comes from the reply's modelo field, not from the
                    // referencia argument that was sent.
                    produto.setReferencia(jsonRetorno.getString("modelo"));
                    produto.setDescricao(jsonRetorno.getString("descricao"));
                    produto.setGrades(listGrades);
                    // This item-level quantidade is stored apart from the per-size quantities in
                    // the grid.
                    produto.setQtdDisponivel(jsonRetorno.getInt("quantidade"));
                    retorno = new TranslateMessage(0, context.getString(R.string.resultado_busca), null, produto);
                } else {
                    retorno = new TranslateMessage(jsonObj.getInt("codigo"), jsonObj.getString("mensagem"));
                    if(jsonObj.has("mensagemdesenvolvedor"))
                        retorno.setMensagemDesenvolvedor(jsonObj.getString("mensagemdesenvolvedor"));
                }
            }catch(JSONException e) {
                retorno = new TranslateMessage(2, context.getString(R.string.erro_processar_dados_servidor), e.getMessage());
            }
        } else
            retorno = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        return retorno;
    }

    /**
     * Sends referencia and codigoModelo unchanged; only codigo and mensagem come back, so success
     * is read from codigo.
     */
    public TranslateMessage solicitaProntaEntrega(Context context, String referencia, String codigoModelo, int idUsuario) {
        WebServiceFactory wsf = new WebServiceFactory();
        TranslateMessage retorno;
        if(wsf.isInternetDisponivel(context)) {
            String url = Const.getUrl;
            String endPoint = context.getString(R.string.ws_solicita_pronta_entrega);
            HashMap<String, String> parametros = new HashMap<>();
            parametros.put("p_chave", context.getString(R.string.ws_chave));
            parametros.put("p_id_usuario", Integer.toString(idUsuario));
            parametros.put("p_referencia", referencia);
            parametros.put("p_codigo_modelo", codigoModelo);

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
                retorno = new TranslateMessage(codigo, jsonObj.getString("mensagem"));
                if(jsonObj.has("mensagemdesenvolvedor"))
                    retorno.setMensagemDesenvolvedor(jsonObj.getString("mensagemdesenvolvedor"));
            }catch(JSONException e) {
                retorno = new TranslateMessage(2, context.getString(R.string.erro_processar_dados_servidor), e.getMessage());
            }
        } else
            retorno = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        return retorno;
    }

    /**
     * On code 0 the data is Object[]{List<Produto>, Integer}: index 1 is id_consulta, boxed from
     * getInt, for use as idConsulta in registraProduto.
     */
    public static TranslateMessage getProdutos(Context context, int idUsuario, String ean) {
        WebServiceFactory wsf = new WebServiceFactory();
        TranslateMessage retorno;
        if(wsf.isInternetDisponivel(context)) {
            String url = Const.getUrl;
            String endPoint = context.getString(R.string.ws_produtos);
            HashMap<String, String> parametros = new HashMap<>();
            parametros.put("p_chave", context.getString(R.string.ws_chave));
            parametros.put("p_id_usuario", Integer.toString(idUsuario));
            parametros.put("p_ean", ean);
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
                if(codigo == 0) {
                    JSONArray jsonProdutos = jsonObj.getJSONArray("produtos");
                    List<Produto> produtoReturn = new ArrayList<>();
                    int totalProdutos = jsonProdutos.length();
                    for(int i = 0; i < totalProdutos; i++) {
                        JSONObject produtoRetorno = jsonProdutos.getJSONObject(i);
                        JSONArray arrImagens = produtoRetorno.getJSONArray("imagens");
                        List<String> listImagens = new ArrayList<>();
                        Produto produtoReturned = new Produto();
                        // Here imagens is an array of plain strings, unlike the array of objects
                        // read in getProdutoProntaEntrega.
                        for(int ii = 0; ii < arrImagens.length(); ii++)
                            listImagens.add(arrImagens.getString(ii));
                        // An empty array yields one empty-string entry, so index 0 always exists
                        // even when it holds no URL.
                        if(listImagens.size() <= 0)
                            listImagens.add("");
                        produtoReturned.setId(1);
                        // pontos, valor, referencia, modelo, descricao and numero are all
                        // required; one missing key in any product fails the whole call.
                        produtoReturned.setPontos(produtoRetorno.getInt("pontos"));
                        produtoReturned.setImagens(listImagens);
                        produtoReturned.setValor(BigDecimal.valueOf(produtoRetorno.getDouble("valor")));
                        // titulo takes the JSON referencia while referencia takes the JSON modelo.
                        produtoReturned.setTitulo(produtoRetorno.getString("referencia"));
                        produtoReturned.setReferencia(produtoRetorno.getString("modelo"));
                        produtoReturned.setDescricao(produtoRetorno.getString("descricao"));
                        produtoReturned.setNumero(produtoRetorno.getString("numero"));
                        produtoReturn.add(produtoReturned);
                    }

                    // id_consulta is read only after all products parse, so a reply without it
                    // also returns code 2.
                    Object[] tConsulta = {produtoReturn, jsonObj.getInt("id_consulta")};
                    retorno = new TranslateMessage(0, context.getString(R.string.resultado_busca), null, tConsulta);
                } else {
                    retorno = new TranslateMessage(jsonObj.getInt("codigo"), jsonObj.getString("mensagem"));
                    if(jsonObj.has("mensagemdesenvolvedor"))
                        retorno.setMensagemDesenvolvedor(jsonObj.getString("mensagemdesenvolvedor"));
                }
            }catch(JSONException e) {
                retorno = new TranslateMessage(2, context.getString(R.string.erro_processar_dados_servidor), e.getMessage());
            }
        } else
            retorno = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        return retorno;
    }

    /**
     * Sends idConsulta with chnfe and linknfe as plain form fields to Const.getUrl; only codigo
     * and mensagem come back.
     */
    public TranslateMessage registraProduto(Context context, int idConsulta, int idUsuario, String chnfe, String linknfe) {
        WebServiceFactory wsf = new WebServiceFactory();
        TranslateMessage retorno;
        if(wsf.isInternetDisponivel(context)) {
            String url = Const.getUrl;
            String endPoint = context.getString(R.string.ws_registra_produto);
            HashMap<String, String> parametros = new HashMap<>();
            parametros.put("p_chave", context.getString(R.string.ws_chave));
            parametros.put("p_id_usuario", Integer.toString(idUsuario));
            parametros.put("p_id_consulta", Integer.toString(idConsulta));
            parametros.put("p_chnfe", chnfe);
            parametros.put("p_linknfe", linknfe);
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
                retorno = new TranslateMessage(codigo, jsonObj.getString("mensagem"));
                if(jsonObj.has("mensagemdesenvolvedor"))
                    retorno.setMensagemDesenvolvedor(jsonObj.getString("mensagemdesenvolvedor"));
            }catch(JSONException e) {
                retorno = new TranslateMessage(2, context.getString(R.string.erro_processar_dados_servidor), e.getMessage());
            }
        } else
            retorno = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        return retorno;
    }

    /**
     * This overload posts to Const.getRawUrl with a "/" inserted before the endpoint, and returns
     * codigo and mensagem like the other overload.
     */
    public TranslateMessage registraProduto(Context context, int idConsulta, int idUsuario, String arquivo) {
        WebServiceFactory wsf = new WebServiceFactory();
        TranslateMessage retorno;
        if(wsf.isInternetDisponivel(context)) {
            String url = Const.getRawUrl;
            String endPoint = context.getString(R.string.ws_registra_produto_imagem);
            HashMap<String, String> parametros = new HashMap<>();
            parametros.put("p_chave", context.getString(R.string.ws_chave));
            parametros.put("p_id_usuario", Integer.toString(idUsuario));
            parametros.put("p_id_consulta", Integer.toString(idConsulta));
            parametros.put("p_udid", Dispositivo.getUDID(context));
            parametros.put("p_modelo", Dispositivo.getModelo());
            parametros.put("p_app_id", Dispositivo.getAppID(context));
            parametros.put("p_os", Dispositivo.getOS());
            parametros.put("p_versao_os", Dispositivo.getVersaoOS());
            parametros.put("p_versao_app", Dispositivo.getVersaoApp(context));

            // The arquivo string goes in a separate map under p_arquivo, passed to postString as a
            // third argument apart from the text fields.
            HashMap<String, String> arquivos = new HashMap<>();
            arquivos.put("p_arquivo", arquivo);
            String jsonStr = wsf.postString(url + "/" + endPoint, parametros, arquivos);
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                int codigo = jsonObj.getInt("codigo");
                retorno = new TranslateMessage(codigo, jsonObj.getString("mensagem"));
                if(jsonObj.has("mensagemdesenvolvedor"))
                    retorno.setMensagemDesenvolvedor(jsonObj.getString("mensagemdesenvolvedor"));
            }catch(JSONException e) {
                retorno = new TranslateMessage(2, context.getString(R.string.erro_processar_dados_servidor), e.getMessage());
            }
        } else
            retorno = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        return retorno;
    }

    /**
     * Posts to Const.getRawUrl joined directly to the endpoint, with no "/" added as in the upload
     * overload. On code 0 the data is qtd as a boxed Integer and the message is the local
     * resultado_busca string.
     */
    public static TranslateMessage getQtdFavPE(Context context, int idUsuario) {
        WebServiceFactory wsf = new WebServiceFactory();
        TranslateMessage retorno;
        if(wsf.isInternetDisponivel(context)) {
            String url = Const.getRawUrl;
            String endPoint = context.getString(R.string.ws_qtd_fav_pe);
            HashMap<String, String> parametros = new HashMap<>();
            parametros.put("p_chave", context.getString(R.string.ws_chave));
            parametros.put("p_id_usuario", Integer.toString(idUsuario));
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
                if(codigo == 0) {
                    // qtd is read only on success; a success reply without it returns code 2.
                    int qtd = jsonObj.getInt("qtd");
                    retorno = new TranslateMessage(0, context.getString(R.string.resultado_busca), null, qtd);
                } else {
                    retorno = new TranslateMessage(jsonObj.getInt("codigo"), jsonObj.getString("mensagem"));
                    if(jsonObj.has("mensagemdesenvolvedor"))
                        retorno.setMensagemDesenvolvedor(jsonObj.getString("mensagemdesenvolvedor"));
                }
            }catch(JSONException e) {
                retorno = new TranslateMessage(2, context.getString(R.string.erro_processar_dados_servidor), e.getMessage());
            }
        } else
            retorno = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
        return retorno;
    }

}
