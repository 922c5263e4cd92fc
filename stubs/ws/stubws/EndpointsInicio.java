/*
 * STAND-IN (part of the web-service replacement, see Servidor): the start and the shell: the services grid, the
 * badge counts, polls, push tokens and closing an account.
 */
package stubws;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

final class EndpointsInicio {

    private EndpointsInicio() {
    }

    static void registra(Servidor s) {
        Dados d = s.dados;
        s.registra("botoes_servicos", req -> {
            JSONObject u = req.usuario(d);
            if (u == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            String perfil = u.getString("tag_perfil");
            JSONArray objetos = new JSONArray();
            JSONArray funcionalidades = new JSONArray();
            for (JSONObject o : d.filtra("servicos", o -> o.optJSONArray("perfis").toString().contains("\"" + perfil + "\""))) {
                JSONObject item = new JSONObject().put("id_objeto", o.getString("id_objeto"));
                if (o.optBoolean("funcionalidade")) {
                    funcionalidades.put(item);
                } else {
                    objetos.put(item.put("titulo", o.getString("titulo")).put("imagem", ""));
                }
            }
            return Servidor.ok("objetos", objetos, "funcionalidades", funcionalidades);
        });
        s.registra("destaques_home", req -> {
            if (req.usuario(d) == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            // the carousel: the newest highlights of every category
            List<JSONObject> paginas = d.filtra("destaques_paginas", p -> true);
            paginas.sort((a, b) -> b.optString("data_inicial").compareTo(a.optString("data_inicial")));
            JSONArray destaques = new JSONArray();
            for (JSONObject p : paginas.subList(0, Math.min(4, paginas.size()))) {
                destaques.put(new JSONObject().put("id_destaque", p.getInt("id_destaque")).put("id_categoria", p.getInt("id_categoria"))
                        .put("nome", p.getString("nome")).put("link_arquivo_capa", imagem(p.optString("link_imagem")))
                        .put("url_arquivo", p.optString("url_arquivo")).put("tipo", p.getString("tipo")).put("conteudo", p.optString("conteudo"))
                        .put("previa_conteudo", p.optString("previa_conteudo")).put("data_inicial", p.optString("data_inicial"))
                        .put("permite_compartilhar", p.optString("permite_compartilhar")));
            }
            return Servidor.ok("destaques", destaques);
        });
        s.registra("categorias_destaques", req -> req.usuario(d) == null ? Servidor.erro(1, "Usuário não encontrado.")
                : Servidor.ok("categorias", categorias(d, req.inteiro("p_id_usuario", -1), false)));
        s.registra("categorias_destaques_btns", req -> {
            JSONObject botoes = (JSONObject) s.endpoint("botoes_servicos").trata(req);
            return botoes.getInt("codigo") != 0 ? botoes
                    : Servidor.ok("categorias", categorias(d, req.inteiro("p_id_usuario", -1), true), "objetos", botoes.getJSONArray("objetos"));
        });
        // opening a highlight (EndpointsCatalogo's busca_destaque, wrapped here) marks it read for the home badges
        Servidor.Endpoint buscaDestaque = s.endpoint("busca_destaque");
        s.registra("busca_destaque", req -> {
            Object resposta = buscaDestaque.trata(req);
            d.insere("destaques_lidos", new JSONObject().put("id_usuario", req.inteiro("p_id_usuario", -1))
                    .put("id_destaque", req.inteiro("p_id_destaque", -1)));
            return resposta;
        });
        s.registra("atualizacoes", req -> {
            JSONObject u = req.usuario(d);
            if (u == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            int id = u.getInt("id_usuario");
            JSONArray lista = new JSONArray();
            int naoLidas = d.filtra("conversas", m -> m.optInt("id_destinatario") == id && m.optString("data_leitura").isEmpty()).size();
            lista.put(new JSONObject().put("tipo", "FALE_CONOSCO").put("quantidade", naoLidas));
            JSONArray cats = categorias(d, id, true);
            for (int i = 0; i < cats.length(); i++) {
                lista.put(new JSONObject().put("tipo", "CATEGORIA_STATUS").put("quantidade", cats.getJSONObject(i).getInt("nao_lido"))
                        .put("id_categoria", cats.getJSONObject(i).getInt("id_categoria")));
            }
            JSONObject pontos = d.porId("pontos_usuarios", "id_usuario", id);
            lista.put(new JSONObject().put("tipo", "PONTOS").put("quantidade", pontos == null ? 0 : pontos.getInt("pontos")));
            return Servidor.ok("atualizacoes", lista);
        });
        s.registra("enquete", req -> {
            int idUsuario = req.inteiro("p_id_usuario", -1);
            List<JSONObject> pendentes = d.filtra("enquetes", e -> d.filtra("enquete_respostas",
                    r -> r.optInt("id_usuario") == idUsuario && r.optInt("id_enquete") == e.optInt("id_enquete")).isEmpty());
            return pendentes.isEmpty() ? Servidor.erro(1, "Nenhuma enquete pendente.") : Servidor.ok("enquete", pendentes.get(0));
        });
        s.registra("envia_enquete", req -> {
            JSONObject enquete = d.porId("enquetes", "id_enquete", req.inteiro("p_id_enquete", -1));
            if (enquete == null || req.usuario(d) == null) {
                return Servidor.erro(1, "Enquete não encontrada.");
            }
            JSONArray itens = new JSONObject(req.get("p_opcoes", "{\"itens\":[]}")).getJSONArray("itens");
            if ("O".equals(enquete.getString("tipo")) && (itens.length() == 0 || itens.length() > enquete.getInt("qdte_maxima"))) {
                return Servidor.erro(1, "Escolha de 1 a " + enquete.getInt("qdte_maxima") + " opções.");
            }
            d.insere("enquete_respostas", new JSONObject().put("id_usuario", req.inteiro("p_id_usuario", -1))
                    .put("id_enquete", enquete.getInt("id_enquete")).put("nota", req.inteiro("p_nota", 0))
                    .put("comentario", req.get("p_comentario", "")).put("itens", itens));
            return Servidor.ok();
        });
        s.registra("registra_push", req -> {
            String assinatura = req.get("p_chave", "") + req.get("p_push_token", "") + req.get("p_udid", "") + req.get("p_modelo", "")
                    + req.get("p_app_id", "") + req.get("p_os", "") + req.get("p_versao_os", "") + req.get("p_versao_app", "")
                    + "dv-cp-71b2";
            if (!sha1(assinatura).equals(req.get("p_assinatura"))) {
                return Servidor.erro(1, "Assinatura inválida.");
            }
            d.remove("push_tokens", t -> t.optString("udid").equals(req.get("p_udid", "")));
            d.insere("push_tokens", new JSONObject().put("udid", req.get("p_udid", "")).put("token", req.get("p_push_token", "")));
            return Servidor.ok();
        });
        s.registra("exclusao_usuario", req -> {
            JSONObject u = req.usuario(d);
            if (u == null || !u.getString("senha").equals(req.get("p_senha"))) {
                return Servidor.erro(1, "Senha incorreta.");
            }
            u.put("status", "I");
            return Servidor.ok();
        });
    }

    /** Full download address of an image, as the app's Glide calls load it. */
    static String imagem(String consulta) {
        return "http://lojistas.example:8080/WSLojistas/Service.asmx/display_img?p_chave=" + Servidor.CHAVE + consulta;
    }

    /** The highlight categories, each with its type (home_categorias) and the count the user hasn't read. */
    private static JSONArray categorias(Dados d, int idUsuario, boolean consultaImagem) throws Exception {
        JSONArray lista = new JSONArray();
        List<JSONObject> todas = d.filtra("destaques_categorias", c -> true);
        todas.addAll(d.filtra("home_categorias", h -> h.has("titulo")));
        for (JSONObject c : todas) {
            int id = c.getInt("id_categoria");
            JSONObject home = d.porId("home_categorias", "id_categoria", id);
            List<JSONObject> paginas = d.filtra("destaques_paginas", p -> p.optInt("id_categoria") == id);
            int naoLidos = 0;
            for (JSONObject p : paginas) {
                int idDestaque = p.optInt("id_destaque");
                if (d.filtra("destaques_lidos", l -> l.optInt("id_usuario") == idUsuario && l.optInt("id_destaque") == idDestaque).isEmpty()) {
                    naoLidos++;
                }
            }
            String consulta = paginas.isEmpty() ? "&p_tbl=destaques_categorias&p_campo=id&p_valor=" + id : paginas.get(0).optString("link_imagem");
            JSONObject o = new JSONObject().put("id_categoria", id).put("titulo", c.optString("titulo", home == null ? "" : home.optString("titulo")))
                    .put("nao_lido", naoLidos).put("tipo", home == null ? "C" : home.getString("tipo"))
                    .put("link", home == null ? "" : home.optString("link")).put("link_imagem", consultaImagem ? consulta : imagem(consulta));
            JSONObject fixo = home == null || !home.has("id_destaque") ? null : d.porId("destaques_paginas", "id_destaque", home.getInt("id_destaque"));
            o.put("id_destaque", fixo == null ? "" : Integer.toString(fixo.getInt("id_destaque")));
            if (fixo != null) {
                o.put("tipo_destaque", fixo.getString("tipo")).put("descricao_destaque", fixo.getString("nome"))
                        .put("link_arquivo", imagem(fixo.optString("link_imagem"))).put("link_destaque", fixo.optString("url_arquivo"))
                        .put("url_arquivo", fixo.optString("url_arquivo")).put("conteudo", fixo.optString("conteudo"))
                        .put("previa_conteudo", fixo.optString("previa_conteudo")).put("data_inicial", fixo.optString("data_inicial"));
            }
            lista.put(o);
        }
        return lista;
    }

    static String sha1(String texto) throws Exception {
        byte[] h = MessageDigest.getInstance("SHA-1").digest(texto.getBytes(StandardCharsets.UTF_8));
        return String.format("%040x", new BigInteger(1, h));
    }
}
