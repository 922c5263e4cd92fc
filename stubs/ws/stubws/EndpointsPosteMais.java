/*
 * STAND-IN (part of the web-service replacement, see Servidor): the post editor (Poste Mais), galleries, training and requests.
 * Poste Mais (base ws_url_ords_postfacil, GET, reply {items:[...]}): temas, templates/{id_tema}, logos, selos, fontes;
 * (base ws_url_poste_mais, reply {status:"S"|"E", mensagem}): salva_logo, envia_metricas.
 * Lojistas service: galeria, treinamentos_categorias, treinamentos, treinamentos_conteudos, capa_pdf,
 * busca_categoria_solicitacoes, busca_tipos_solicitacoes, busca_solicitacoes, salva_solicitacao.
 * Files: pm_arquivos/<name> serves what was uploaded under that name, else dados/treinamento.pdf for .pdf and
 * dados/imagem.png for anything else; minhas_solicitacoes.png and no_image.jpg are the app's fixed image URLs.
 * Tables (dados/*.json): pm_temas, pm_templates, pm_logos, pm_selos, pm_fontes, galeria, treinamentos_categorias,
 * treinamentos, solicitacoes_categorias, solicitacoes_tipos, solicitacoes; pm_metricas is filled by envia_metricas.
 */
package stubws;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class EndpointsPosteMais {

    /** Base of the files the replacement serves (uploaded logos and attachments). */
    static final String ARQUIVOS = "http://postemais.example:8080/PosteMais/pm_arquivos/";

    /** Posts per page of ws_galeria. */
    static final int POSTS_POR_PAGINA = 20;

    private EndpointsPosteMais() {
    }

    static void registra(Servidor s) {
        Dados d = s.dados;

        // Poste Mais catalogue (ORDS style: a GET answered with {items:[...]})
        s.registra("temas", req -> itens(d.filtra("pm_temas", o -> true)));
        s.registra("templates", req -> {
            String[] partes = req.caminho.split("/");
            long idTema = numero(partes[partes.length - 1]);
            String tipoTemplate = req.get("p_tipo_template", "");
            String tipoPost = req.get("p_tipo_post", "");
            return itens(d.filtra("pm_templates", o -> o.optLong("id_tema") == idTema
                    && (tipoTemplate.isEmpty() || tipoTemplate.equals(o.optString("tipo_template")))
                    && (tipoPost.isEmpty() || tipoPost.equals(o.optString("tipo_post")))));
        });
        // Company logos/stamps for everyone, the user's own ones only for that user
        s.registra("logos", req -> itens(d.filtra("pm_logos", o -> deTodosOuDoUsuario(o, req))));
        s.registra("selos", req -> itens(d.filtra("pm_selos", o -> deTodosOuDoUsuario(o, req))));
        s.registra("fontes", req -> itens(d.filtra("pm_fontes", o -> true)));

        s.registra("salva_logo", req -> salvaLogo(d, req));
        s.registra("envia_metricas", req -> {
            if (req.usuario(d) == null) {
                return status("E", "Usuário não encontrado.");
            }
            JSONObject json = req.json();
            String acao = json.optString("acao");
            if (!acao.equals("escolha_tema") && !acao.equals("inicio_edicao") && !acao.equals("finalizacao_edicao")) {
                return status("E", "Ação de métrica desconhecida.");
            }
            json.put("id_usuario_envio", req.inteiro("p_id_usuario", -1));
            json.put("imagem_recebida", req.arquivos.containsKey("imagem"));
            d.insere("pm_metricas", json);
            return status("S", "Métrica registrada.");
        });

        s.registra("pm_arquivos", req -> arquivo(d, req.caminho.substring(req.caminho.lastIndexOf('/') + 1)));
        s.registra("minhas_solicitacoes.png", req -> new Servidor.Arquivo(Dados.arquivo("imagem.png"), "image/png"));
        s.registra("no_image.jpg", req -> new Servidor.Arquivo(Dados.arquivo("imagem.png"), "image/png"));

        // Company image/video gallery: search on the title, pages of POSTS_POR_PAGINA
        s.registra("galeria", req -> {
            if (req.usuario(d) == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            String filtro = req.get("p_filtrar", "").trim().toLowerCase(Locale.ROOT);
            int pagina = Math.max(1, req.inteiro("p_page", 1));
            List<JSONObject> lista = d.filtra("galeria", o -> o.optString("titulo").toLowerCase(Locale.ROOT).contains(filtro));
            JSONArray posts = new JSONArray();
            for (int i = (pagina - 1) * POSTS_POR_PAGINA; i < Math.min(lista.size(), pagina * POSTS_POR_PAGINA); i++) {
                JSONObject o = lista.get(i);
                posts.put(new JSONObject().put("titulo", o.optString("titulo")).put("capa", o.optString("capa"))
                        .put("arquivo", o.optString("arquivo")).put("tipo", o.optString("tipo")));
            }
            return Servidor.ok("posts", posts);
        });

        // Training: categories by the user's profile, trainings of a category, contents of a training
        s.registra("treinamentos_categorias", req -> {
            JSONObject u = req.usuario(d);
            if (u == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            String perfil = u.optString("tag_perfil");
            JSONArray lista = new JSONArray();
            for (JSONObject o : d.filtra("treinamentos_categorias", o -> o.optJSONArray("perfis") == null
                    || contem(o.optJSONArray("perfis"), perfil))) {
                lista.put(new JSONObject().put("ID_TREINAMENTO_CATEGORIA", o.getInt("ID_TREINAMENTO_CATEGORIA")).put("NOME", o.getString("NOME")));
            }
            return Servidor.ok("categorias_treinamentos", lista);
        });
        s.registra("treinamentos", req -> {
            if (req.usuario(d) == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            int categoria = req.inteiro("p_id_treinamento_categoria", -1);
            if (d.porId("treinamentos_categorias", "ID_TREINAMENTO_CATEGORIA", categoria) == null) {
                return Servidor.erro(1, "Categoria de treinamento não encontrada.");
            }
            JSONArray lista = new JSONArray();
            for (JSONObject o : d.filtra("treinamentos", o -> o.optInt("ID_TREINAMENTO_CATEGORIA") == categoria)) {
                lista.put(o);
            }
            return Servidor.ok("treinamentos", lista);
        });
        s.registra("treinamentos_conteudos", req -> {
            JSONObject t = d.porId("treinamentos", "ID_TREINAMENTO", req.inteiro("p_id_treinamento", -1));
            if (req.usuario(d) == null || t == null) {
                return Servidor.erro(1, "Treinamento não encontrado.");
            }
            return Servidor.ok("conteudos", t.getJSONArray("CONTEUDOS"));
        });
        s.registra("capa_pdf", req -> req.usuario(d) == null ? Servidor.erro(1, "Usuário não encontrado.")
                : Servidor.ok("url", ARQUIVOS + "capa_catalogo.png"));

        // Requests
        s.registra("busca_categoria_solicitacoes", req -> {
            if (req.usuario(d) == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            return Servidor.ok("categorias", new JSONArray(d.filtra("solicitacoes_categorias", o -> true)));
        });
        s.registra("busca_tipos_solicitacoes", req -> {
            long categoria = req.inteiro("p_id_categoria_tipo_solicitacao", -1);
            if (req.usuario(d) == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            return Servidor.ok("tipos_solicitacoes", new JSONArray(d.filtra("solicitacoes_tipos",
                    o -> o.optLong("id_categoria_tipo_solicitacao") == categoria)));
        });
        s.registra("busca_solicitacoes", req -> {
            int idUsuario = req.inteiro("p_id_usuario", -1);
            if (req.usuario(d) == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            List<JSONObject> minhas = d.filtra("solicitacoes", o -> o.optInt("id_usuario") == idUsuario);
            JSONArray lista = new JSONArray();
            for (int i = minhas.size() - 1; i >= 0; i--) {
                lista.put(solicitacaoJson(d, minhas.get(i)));
            }
            return Servidor.ok("solicitacoes", lista);
        });
        s.registra("salva_solicitacao", req -> salvaSolicitacao(d, req));
    }

    private static boolean deTodosOuDoUsuario(JSONObject o, Requisicao req) {
        return !o.has("id_usuario") || o.optInt("id_usuario") == req.inteiro("p_id_usuario", -1);
    }

    private static boolean contem(JSONArray a, Object valor) {
        for (int i = 0; i < a.length(); i++) {
            if (String.valueOf(a.opt(i)).equals(String.valueOf(valor))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject itens(List<JSONObject> lista) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject o : lista) {
            JSONObject c = new JSONObject(o.toString());
            c.remove("id_usuario");
            items.put(c);
        }
        return new JSONObject().put("items", items).put("count", items.length());
    }

    private static JSONObject status(String status, String mensagem) throws Exception {
        return new JSONObject().put("status", status).put("mensagem", mensagem);
    }

    private static long numero(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Servidor.Arquivo arquivo(Dados d, String nome) throws Exception {
        byte[] enviado = d.enviados.get("pm_arquivos/" + nome);
        if (enviado != null) {
            return new Servidor.Arquivo(enviado, nome.endsWith(".png") ? "image/png" : "image/jpeg");
        }
        if (nome.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            return new Servidor.Arquivo(Dados.arquivo("treinamento.pdf"), "application/pdf");
        }
        return new Servidor.Arquivo(Dados.arquivo("imagem.png"), "image/png");
    }

    /** action I: one image part becomes the user's logo; action D: deletes one of the user's own logos. */
    private static JSONObject salvaLogo(Dados d, Requisicao req) throws Exception {
        JSONObject u = req.usuario(d);
        if (u == null) {
            return status("E", "Usuário não encontrado.");
        }
        int idUsuario = u.getInt("id_usuario");
        if ("I".equals(req.get("action"))) {
            if (req.arquivos.isEmpty()) {
                return status("E", "Nenhuma imagem foi enviada.");
            }
            byte[] imagem = req.arquivos.values().iterator().next();
            if (imagem.length == 0) {
                return status("E", "A imagem enviada está vazia.");
            }
            int id = Math.max(100, d.proximoId("pm_logos", "id_logo_cliente"));
            String nome = "logo_" + id + ".jpg";
            d.enviados.put("pm_arquivos/" + nome, imagem);
            d.insere("pm_logos", new JSONObject().put("id_logo_cliente", id).put("id_usuario", idUsuario)
                    .put("url_imagem", ARQUIVOS + nome).put("tipo", "U"));
            return status("S", "Logo salvo.");
        }
        if ("D".equals(req.get("action"))) {
            long id = req.inteiro("p_id_logo_cliente", -1);
            boolean removeu = d.remove("pm_logos", o -> o.optLong("id_logo_cliente") == id
                    && "U".equals(o.optString("tipo")) && o.optInt("id_usuario") == idUsuario);
            return removeu ? status("S", "Logo excluído.") : status("E", "Este logo não pode ser excluído.");
        }
        return status("E", "Ação desconhecida.");
    }

    /** A request with its type and category, as busca_solicitacoes replies it. */
    private static JSONObject solicitacaoJson(Dados d, JSONObject s) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id_solicitacao_usuario", "data_envio", "data_insercao", "observacao", "observacao_status",
                "status", "id_categoria_tipo_solicitacao", "anexos"}) {
            o.put(k, s.get(k));
        }
        o.put("quantidade", Integer.toString(s.getInt("quantidade")));
        JSONObject cat = d.porId("solicitacoes_categorias", "id_categoria_tipo_solicitacao", s.getLong("id_categoria_tipo_solicitacao"));
        o.put("titulo_categoria", cat.getString("titulo"));
        o.put("tipo_categoria", cat.getString("tipo"));
        if (s.has("id_pessoa_cliente")) {
            JSONObject p = EndpointsClientes.empresa(d, s.getInt("id_pessoa_cliente"));
            o.put("id_pessoa_cliente", Integer.toString(s.getInt("id_pessoa_cliente")));
            o.put("razao_social_cliente", p == null ? "" : p.getString("razao_social"));
            o.put("cpf_cnpj_cliente", p == null ? "" : p.optString("cnpj", p.optString("cpf_cnpj")));
        }
        if (s.has("id_tipo_solicitacao")) {
            JSONObject t = d.porId("solicitacoes_tipos", "id_tipo_solicitacao", s.getLong("id_tipo_solicitacao"));
            o.put("id_tipo_solicitacao", Long.toString(t.getLong("id_tipo_solicitacao")));
            o.put("titulo_tipo_solicitacao", t.getString("titulo"));
            o.put("titulo_observacao_tipo_solicitacao", t.getString("titulo_observacao"));
            o.put("informa_cliente_tipo_solicitacao", t.getString("informa_cliente"));
            o.put("obs_obrigatoria_tipo_solicitacao", t.getString("observacao_obrigatoria"));
            o.put("qtd_maxima_tipo_solicitacao", t.getString("quantidade_maxima"));
            o.put("qtd_minima_tipo_solicitacao", t.getInt("quantidade_minima"));
            o.put("url_imagem_tipo_solicitacao", t.getString("url_imagem"));
            o.put("valor_produto_tipo_solicitacao", t.getString("valor_produto"));
            o.put("observacao_fabrica", t.getString("observacao_fabrica"));
        }
        return o;
    }

    /** Checks the request against its category and type (the rules the form checks too), then stores it. */
    private static JSONObject salvaSolicitacao(Dados d, Requisicao req) throws Exception {
        JSONObject u = req.usuario(d);
        if (u == null) {
            return Servidor.erro(1, "Usuário não encontrado.");
        }
        JSONObject json = req.json();
        JSONObject cat = d.porId("solicitacoes_categorias", "id_categoria_tipo_solicitacao", json.optLong("id_categoria", -1));
        if (cat == null) {
            return Servidor.erro(1, "Categoria da solicitação não encontrada.");
        }
        boolean direta = "D".equals(cat.getString("tipo"));
        JSONObject tipo = json.has("id_tipo_solicitacao")
                ? d.porId("solicitacoes_tipos", "id_tipo_solicitacao", json.getLong("id_tipo_solicitacao")) : null;
        if (!direta && (tipo == null || tipo.getLong("id_categoria_tipo_solicitacao") != cat.getLong("id_categoria_tipo_solicitacao"))) {
            return Servidor.erro(1, "Tipo de solicitação não encontrado.");
        }
        int quantidade = json.optInt("quantidade", 0);
        String observacao = json.optString("observacao", "").trim();
        if (json.has("id_pessoa_cliente")) {
            int idCliente = json.getInt("id_pessoa_cliente");
            if (EndpointsClientes.clientesDoUsuario(d, u).stream().noneMatch(c -> c.optInt("id_pessoa") == idCliente)) {
                return Servidor.erro(1, "Cliente não atendido por este usuário.");
            }
        } else if (direta || "1".equals(tipo.getString("informa_cliente"))) {
            return Servidor.erro(1, "Informe o cliente.");
        }
        if (observacao.isEmpty() && (direta || "1".equals(tipo.getString("observacao_obrigatoria")))) {
            return Servidor.erro(1, "Informe a observação.");
        }
        if (!direta) {
            String max = tipo.getString("quantidade_maxima");
            if (quantidade < Math.max(1, tipo.getInt("quantidade_minima")) || (!max.isEmpty() && quantidade > Integer.parseInt(max))) {
                return Servidor.erro(1, "Quantidade fora dos limites do tipo de solicitação.");
            }
        }
        if (direta && req.arquivos.isEmpty()) {
            return Servidor.erro(1, "Anexe ao menos uma foto ou vídeo.");
        }
        int id = d.proximoId("solicitacoes", "id_solicitacao_usuario");
        JSONArray anexos = new JSONArray();
        int n = 1;
        for (Map.Entry<String, byte[]> a : req.arquivos.entrySet()) {
            String ext = a.getKey().contains(".") ? a.getKey().substring(a.getKey().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
            String nome = "solicitacao_" + id + "_" + n + (ext.isEmpty() ? "" : "." + ext);
            d.enviados.put("pm_arquivos/" + nome, a.getValue());
            anexos.put(new JSONObject().put("id_solicitacao_anexo", id * 100 + n).put("url_arquivo", ARQUIVOS + nome)
                    .put("extensao", ext).put("mimetype", ext.equals("mp4") || ext.equals("3gpp") || ext.equals("mpeg") ? "video/" + ext : "image/" + ext));
            n++;
        }
        JSONObject s = new JSONObject().put("id_solicitacao_usuario", id).put("id_usuario", u.getInt("id_usuario"))
                .put("id_categoria_tipo_solicitacao", cat.getLong("id_categoria_tipo_solicitacao"))
                .put("quantidade", direta ? Math.max(quantidade, 1) : quantidade).put("observacao", observacao)
                .put("observacao_status", "").put("status", "E")
                .put("data_insercao", new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ROOT).format(new Date()))
                .put("data_envio", "").put("anexos", anexos);
        if (tipo != null) {
            s.put("id_tipo_solicitacao", tipo.getLong("id_tipo_solicitacao"));
        }
        if (json.has("id_pessoa_cliente")) {
            s.put("id_pessoa_cliente", json.getInt("id_pessoa_cliente"));
        }
        d.insere("solicitacoes", s);
        return Servidor.ok("id_solicitacao", id).put("mensagem", "Solicitação #" + id + " enviada.");
    }
}
