/*
 * STAND-IN (part of the web-service replacement, see Servidor): catalogue, highlights, quick purchase, carts,
 * favourites, orders and ready stock. Seed tables (stubs/ws/dados): produtos_ean, destaques_paginas,
 * destaques_categorias, compra_rapida_produtos (with their colours), compra_rapida_categorias, compra_rapida_slides,
 * campanhas, compra_rapida_favoritos, carrinhos, pronta_entrega, pronta_entrega_favoritos (group 0 = loose
 * favourites), pronta_entrega_grupos, pedidos_clientes, produtos_post; consultas_produto and vendas_registradas are
 * filled by use. Stores and users come from pessoas and usuarios (read only).
 * Orders and their stages are dated relative to today (seed field dias_atras), so the period filters keep their
 * meaning and no stage lies ahead.
 */
package stubws;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class EndpointsCatalogo {

    /** Orders per page of ws_pedidos_cliente. */
    static final int PEDIDOS_POR_PAGINA = 10;

    private static final String IMG = "http://lojistas.example:8080/WSLojistas/Service.asmx/display_img?p_chave=" + Servidor.CHAVE;

    private EndpointsCatalogo() {
    }

    static void registra(Servidor s) {
        Dados d = s.dados;
        // --- product by bar code, sale for points
        s.registra("produtos", req -> produtos(d, req));
        s.registra("registra_produto", req -> registraVenda(d, req, false));
        s.registra("registra_produto_imagem", req -> registraVenda(d, req, true));
        // --- highlights
        s.registra("busca_destaque", req -> {
            JSONObject dst = d.porId("destaques_paginas", "id_destaque", req.inteiro("p_id_destaque", -1));
            if (req.usuario(d) == null || dst == null) {
                return Servidor.erro(1, "Destaque não encontrado.");
            }
            return Servidor.ok("destaque", dst);
        });
        s.registra("busca_destaques_by_categoria", req -> {
            int idCat = req.inteiro("p_id_categoria", -1);
            JSONObject cat = d.porId("destaques_categorias", "id_categoria", idCat);
            if (req.usuario(d) == null || cat == null) {
                return Servidor.erro(1, "Categoria não encontrada.");
            }
            return Servidor.ok("destaques", new JSONArray(d.filtra("destaques_paginas", o -> o.optInt("id_categoria") == idCat)),
                    "cat_nome", cat.optString("titulo"));
        });
        // --- quick purchase
        s.registra("compra_rapida_produtos", req -> {
            JSONObject u = req.usuario(d);
            if (u == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            String cat = req.get("p_id_categoria", "");
            JSONArray lista = new JSONArray();
            for (JSONObject p : d.filtra("compra_rapida_produtos", o -> cat.isEmpty() || cat.equals(Long.toString(o.optLong("id_categoria"))))) {
                lista.put(produtoCR(d, u, p));
            }
            return Servidor.ok("produtos", lista, "slides", d.tabela("compra_rapida_slides"));
        });
        s.registra("compra_rapida_produto_cores", req -> {
            JSONObject u = req.usuario(d);
            JSONObject p = d.porId("compra_rapida_produtos", "id", req.inteiro("p_id_produto", -1));
            if (u == null || p == null) {
                return Servidor.erro(1, "Produto não encontrado.");
            }
            JSONObject r = Servidor.ok("produto", produtoCR(d, u, p), "empresas", empresas(d, u));
            JSONObject rep = representante(d, u);
            if (rep != null) {
                r.put("telefone", rep.optString("telefone")).put("nome_rep", rep.optString("nome"));
            }
            JSONObject aberto = carrinhoAberto(d, u, -1);
            if (aberto != null) {
                r.put("id_carrinho", aberto.optLong("id_c"));
            }
            return r;
        });
        s.registra("compra_rapida_compra_item", req -> compraItem(d, req));
        s.registra("compra_rapida_exclui_item", req -> {
            JSONObject u = req.usuario(d);
            JSONObject c = carrinhoPedido(d, u, req.get("p_id_carrinho", ""));
            int idCor = req.inteiro("p_id_produto_cor", -1);
            if (c == null) {
                return Servidor.erro(1, "Sacola não encontrada.");
            }
            if (!"D".equals(c.optString("status"))) {
                return Servidor.erro(1, "Esta compra já foi finalizada.");
            }
            JSONArray itens = c.optJSONArray("itens");
            for (int i = 0; i < itens.length(); i++) {
                if (itens.optInt(i) == idCor) {
                    itens.remove(i);
                    return Servidor.ok();
                }
            }
            return Servidor.erro(1, "Produto não está na sacola.");
        });
        s.registra("compra_rapida_favorito", req -> {
            JSONObject u = req.usuario(d);
            int idCor = req.inteiro("p_id_produto_cor", -1);
            if (u == null || cor(d, idCor) == null) {
                return Servidor.erro(1, "Produto não encontrado.");
            }
            int idU = u.optInt("id_usuario");
            d.remove("compra_rapida_favoritos", o -> o.optInt("id_usuario") == idU && o.optInt("id_cor") == idCor);
            if ("1".equals(req.get("p_favorito"))) {
                d.insere("compra_rapida_favoritos", new JSONObject().put("id_usuario", idU).put("id_cor", idCor));
            }
            return Servidor.ok();
        });
        s.registra("compra_rapida_favoritos", req -> {
            JSONObject u = req.usuario(d);
            if (u == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            JSONArray lista = new JSONArray();
            for (JSONObject f : d.filtra("compra_rapida_favoritos", o -> o.optInt("id_usuario") == u.optInt("id_usuario"))) {
                lista.put(itemCarrinho(d, f.optInt("id_cor")).put("id", f.optInt("id_cor")));
            }
            return Servidor.ok("favoritos", lista, "empresas", empresas(d, u), "lojista", Integer.toString(u.optInt("is_lojista")));
        });
        s.registra("categorias_compra_rapida", req -> req.usuario(d) == null ? Servidor.erro(1, "Usuário não encontrado.")
                : Servidor.ok("categorias", d.tabela("compra_rapida_categorias")));
        s.registra("campanhas", req -> req.usuario(d) == null ? Servidor.erro(1, "Usuário não encontrado.")
                : Servidor.ok("campanhas", d.tabela("campanhas")));
        s.registra("campanha", req -> {
            JSONObject u = req.usuario(d);
            JSONObject c = d.porId("campanhas", "id_campanha", req.inteiro("p_id_campanha", -1));
            if (u == null || c == null) {
                return Servidor.erro(1, "Campanha não encontrada.");
            }
            JSONObject r = new JSONObject(c.toString());
            JSONArray produtos = new JSONArray();
            for (JSONObject p : d.filtra("compra_rapida_produtos", o -> o.optLong("id_campanha") == c.optLong("id_campanha"))) {
                produtos.put(produtoCR(d, u, p));
            }
            r.put("produtos", produtos);
            return Servidor.ok("campanha", r);
        });
        // --- carts
        s.registra("busca_carrinhos_compra_rapida", req -> {
            JSONObject u = req.usuario(d);
            if (u == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            JSONArray lista = new JSONArray();
            List<JSONObject> cs = d.filtra("carrinhos", c -> visivel(d, u, c));
            cs.sort((a, b) -> Long.compare(b.optLong("id_c"), a.optLong("id_c")));
            for (JSONObject c : cs) {
                lista.put(carrinhoJson(d, c));
            }
            return Servidor.ok("carrinhos", lista);
        });
        s.registra("busca_carrinho_compra_rapida", req -> {
            JSONObject u = req.usuario(d);
            if (u == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            String id = req.get("p_id_carrinho", "");
            JSONObject c = carrinhoPedido(d, u, id);
            if (c == null && !id.isEmpty()) {
                return Servidor.erro(1, "Sacola não encontrada.");
            }
            if (c == null) {
                // no open cart yet: an empty one of the user's first store
                JSONArray lojas = u.optJSONArray("lojas");
                c = new JSONObject().put("id_c", 0).put("id_pessoa", lojas.length() > 0 ? lojas.optInt(0) : 0).put("status", "D")
                        .put("observacao_cliente", "").put("observacao_representante", "").put("data_insercao", "").put("itens", new JSONArray());
            }
            return Servidor.ok("carrinho", carrinhoJson(d, c));
        });
        s.registra("altera_carrinho", req -> alteraCarrinho(d, req));
        s.registra("duplica_carrinho", req -> {
            JSONObject u = req.usuario(d);
            JSONObject j = req.json();
            JSONObject c = carrinhoPedido(d, u, j.optString("id_carrinho", "x"));
            JSONArray emp = j.optJSONArray("empresas");
            if (c == null) {
                return Servidor.erro(1, "Sacola não encontrada.");
            }
            if (emp == null || emp.length() == 0) {
                return Servidor.erro(1, "Escolha ao menos uma loja.");
            }
            for (int i = 0; i < emp.length(); i++) {
                if (!temLoja(d, u, emp.optInt(i))) {
                    return Servidor.erro(1, "Loja não permitida para este usuário.");
                }
            }
            for (int i = 0; i < emp.length(); i++) {
                novoCarrinho(d, u, emp.optInt(i), "D", "", new JSONArray(c.optJSONArray("itens").toString()));
            }
            return Servidor.ok("mensagem", emp.length() == 1 ? "1 sacola gerada." : emp.length() + " sacolas geradas.");
        });
        s.registra("compra_rapida_total_carrinho", req -> {
            JSONObject u = req.usuario(d);
            if (u == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            JSONObject c = carrinhoPedido(d, u, req.get("p_id_carrinho", ""));
            return Servidor.ok("quantidade", c == null ? 0 : c.optJSONArray("itens").length());
        });
        s.registra("compra_rapida_comprar_favoritos", req -> {
            JSONObject u = req.usuario(d);
            JSONObject j = req.json();
            if (u == null) {
                return Servidor.erro(1, "Usuário não encontrado.").put("id_carrinho", 0);
            }
            JSONArray itens = new JSONArray();
            for (String id : j.optString("id_produto_crcs", "").split(",")) {
                if (!id.trim().isEmpty() && cor(d, Integer.parseInt(id.trim())) != null) {
                    itens.put(Integer.parseInt(id.trim()));
                }
            }
            if (itens.length() == 0) {
                return Servidor.erro(1, "Nenhum produto escolhido.").put("id_carrinho", 0);
            }
            String pessoa = j.optString("id_pessoa", "");
            int idPessoa = pessoa.isEmpty() ? u.optJSONArray("lojas").optInt(0, 0) : Integer.parseInt(pessoa);
            if (!temLoja(d, u, idPessoa)) {
                return Servidor.erro(1, "Loja não permitida para este usuário.").put("id_carrinho", 0);
            }
            JSONObject c = novoCarrinho(d, u, idPessoa, "A", j.optString("observacao_cliente", ""), itens);
            d.remove("compra_rapida_favoritos", o -> o.optInt("id_usuario") == u.optInt("id_usuario"));
            return Servidor.ok("id_carrinho", c.optLong("id_c"));
        });
        // --- ready stock
        s.registra("pronta_entrega", req -> {
            if (req.usuario(d) == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            JSONArray lista = new JSONArray();
            for (JSONObject p : d.filtra("pronta_entrega", o -> true)) {
                lista.put(new JSONObject().put("id_pronta_entrega", p.optInt("id_pronta_entrega")).put("referencia", p.optString("referencia"))
                        .put("preco", p.optDouble("preco")).put("link_imagem", p.optString("link_imagem")));
            }
            return Servidor.ok("pronta_entrega", lista);
        });
        s.registra("pronta_entrega_item", req -> {
            JSONObject p = d.porId("pronta_entrega", "id_pronta_entrega", req.inteiro("p_id_pronta_entrega", -1));
            if (req.usuario(d) == null || p == null) {
                return Servidor.erro(1, "Produto não encontrado.");
            }
            JSONArray imagens = new JSONArray();
            JSONArray links = p.optJSONArray("imagens");
            for (int i = 0; i < links.length(); i++) {
                imagens.put(new JSONObject().put("link_imagem", links.optString(i)));
            }
            return Servidor.ok("pronta_entrega", new JSONObject().put("id_pronta_entrega", p.optInt("id_pronta_entrega"))
                    .put("imagens", imagens).put("grade", p.optJSONArray("grade")).put("preco", p.optDouble("preco"))
                    .put("modelo", p.optString("modelo")).put("descricao", p.optString("descricao")).put("quantidade", qtdPares(p)));
        });
        s.registra("qtd_fav_pe", req -> {
            JSONObject u = req.usuario(d);
            return u == null ? Servidor.erro(1, "Usuário não encontrado.") : Servidor.ok("qtd", favoritosPE(d, u, 0).size());
        });
        s.registra("pronta_entrega_detalhes_favoritado", req -> {
            JSONObject u = req.usuario(d);
            int id = req.inteiro("p_id_item_pronta_entrega", -1);
            if (u == null) {
                return Servidor.erro(1, "Usuário não encontrado.").put("favoritado", "0");
            }
            boolean fav = favoritosPE(d, u, 0).stream().anyMatch(o -> o.optInt("id_pronta_entrega") == id);
            return Servidor.ok("favoritado", fav ? "1" : "0");
        });
        s.registra("favorita_produto_pronta_entrega", req -> {
            JSONObject u = req.usuario(d);
            int id = req.inteiro("p_id_item_pronta_entrega", -1);
            if (u == null || d.porId("pronta_entrega", "id_pronta_entrega", id) == null) {
                return Servidor.erro(1, "Produto não encontrado.");
            }
            int idU = u.optInt("id_usuario");
            d.remove("pronta_entrega_favoritos", o -> o.optInt("id_usuario") == idU && o.optInt("id_grupo_favorito") == 0
                    && o.optInt("id_pronta_entrega") == id);
            if ("1".equals(req.get("p_favorito"))) {
                d.insere("pronta_entrega_favoritos", new JSONObject().put("id_usuario", idU).put("id_pronta_entrega", id).put("id_grupo_favorito", 0));
            }
            return Servidor.ok();
        });
        s.registra("limpar_pronta_entrega_favoritos", req -> {
            JSONObject u = req.usuario(d);
            if (u == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            d.remove("pronta_entrega_favoritos", o -> o.optInt("id_usuario") == u.optInt("id_usuario") && o.optInt("id_grupo_favorito") == 0);
            return Servidor.ok();
        });
        s.registra("pronta_entrega_favoritos", req -> {
            JSONObject u = req.usuario(d);
            if (u == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            String grupo = req.get("p_id_grupo_favorito", "");
            if (grupo.isEmpty()) {
                return Servidor.ok("itens", itensPE(d, favoritosPE(d, u, 0), false));
            }
            JSONObject g = d.porId("pronta_entrega_grupos", "id_grupo_favorito", Integer.parseInt(grupo));
            if (g == null || g.optInt("id_usuario") != u.optInt("id_usuario")) {
                return Servidor.erro(1, "Lista não encontrada.");
            }
            return Servidor.ok("grupo_fav", new JSONObject().put("id_grupo_favorito", g.optInt("id_grupo_favorito")).put("titulo", g.optString("titulo"))
                    .put("itens", itensPE(d, favoritosPE(d, u, g.optInt("id_grupo_favorito")), true)));
        });
        s.registra("insere_grupo_favorito", req -> {
            JSONObject u = req.usuario(d);
            String titulo = req.get("p_titulo", "").trim();
            if (u == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            if (titulo.isEmpty()) {
                return Servidor.erro(1, "Informe o nome da lista.");
            }
            List<JSONObject> soltos = favoritosPE(d, u, 0);
            if (soltos.isEmpty()) {
                return Servidor.erro(1, "Nenhum favorito para salvar.");
            }
            int id = d.proximoId("pronta_entrega_grupos", "id_grupo_favorito");
            d.insere("pronta_entrega_grupos", new JSONObject().put("id_grupo_favorito", id).put("id_usuario", u.optInt("id_usuario")).put("titulo", titulo));
            for (JSONObject f : soltos) {
                d.insere("pronta_entrega_favoritos", new JSONObject(f.toString()).put("id_grupo_favorito", id));
            }
            return Servidor.ok("item", id);
        });
        s.registra("exclui_grupo_favorito", req -> {
            JSONObject u = req.usuario(d);
            int id = req.inteiro("p_id_grupo_favorito", -1);
            JSONObject g = d.porId("pronta_entrega_grupos", "id_grupo_favorito", id);
            if (u == null || g == null || g.optInt("id_usuario") != u.optInt("id_usuario")) {
                return Servidor.erro(1, "Lista não encontrada.");
            }
            d.remove("pronta_entrega_grupos", o -> o.optInt("id_grupo_favorito") == id);
            d.remove("pronta_entrega_favoritos", o -> o.optInt("id_grupo_favorito") == id);
            return Servidor.ok();
        });
        s.registra("lista_grupos_favoritos", req -> {
            JSONObject u = req.usuario(d);
            if (u == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            JSONArray lista = new JSONArray();
            for (JSONObject g : d.filtra("pronta_entrega_grupos", o -> o.optInt("id_usuario") == u.optInt("id_usuario"))) {
                lista.put(new JSONObject().put("id_grupo_favorito", g.optInt("id_grupo_favorito")).put("titulo", g.optString("titulo")));
            }
            return Servidor.ok("itens", lista);
        });
        // --- orders
        s.registra("lojas_representante", req -> {
            JSONObject u = req.usuario(d);
            if (u == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            JSONArray lojas = new JSONArray();
            // a representative picks among his clients (as ws_clientes lists them; a prospect has no id_pessoa_origem)
            for (JSONObject p : ehRep(u) ? EndpointsClientes.clientesDoUsuario(d, u) : lojas(d, u)) {
                lojas.put(new JSONObject().put("id_pessoa", p.optInt("id_pessoa")).put("id_pessoa_origem", p.optString("id_pessoa_origem"))
                        .put("razao_social", p.optString("razao_social")).put("cnpj", p.optString("cnpj"))
                        .put("nome_fantasia", p.optString("nome_fantasia")));
            }
            return Servidor.ok("lojas", lojas);
        });
        s.registra("pedidos_cliente", req -> {
            JSONObject u = req.usuario(d);
            if (u == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            List<JSONObject> l = pedidosFiltrados(d, u, req);
            int pagina = Math.max(1, req.inteiro("p_page", 1));
            JSONArray lista = new JSONArray();
            for (int i = (pagina - 1) * PEDIDOS_POR_PAGINA; i < Math.min(l.size(), pagina * PEDIDOS_POR_PAGINA); i++) {
                lista.put(pedidoJson(d, l.get(i), false));
            }
            return Servidor.ok("pedidos", lista);
        });
        s.registra("total_pedidos_cliente", req -> {
            JSONObject u = req.usuario(d);
            if (u == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            double total = 0;
            int pares = 0;
            for (JSONObject p : pedidosFiltrados(d, u, req)) {
                total += p.optDouble("valor");
                pares += p.optInt("quantidade");
            }
            return Servidor.ok("quantidade", pares, "valor_total", Math.round(total * 100) / 100.0);
        });
        s.registra("pedido_cliente", req -> {
            JSONObject u = req.usuario(d);
            String num = req.get("p_pedido", "");
            List<JSONObject> l = d.filtra("pedidos_clientes", o -> o.optString("id_pedido").equals(num));
            if (u == null || l.isEmpty() || !temLoja(d, u, l.get(0).optInt("id_pessoa"))) {
                return Servidor.erro(1, "Pedido não encontrado.");
            }
            return Servidor.ok("pedido", pedidoJson(d, l.get(0), true));
        });
        s.registra("display_nfe", req -> {
            String chave = req.get("p_chave_nfe", "");
            boolean existe = !chave.isEmpty() && !d.filtra("pedidos_clientes", o -> o.optString("chave_nfe").equals(chave)).isEmpty();
            return existe ? new Servidor.Arquivo(Dados.arquivo("nfe.pdf"), "application/pdf")
                    : new Servidor.Arquivo(null, "text/plain", 404, "Nota fiscal não encontrada.");
        });
        // --- products for a post template (Poste Mais)
        s.registra("wsProdutosPosteFacil", req -> req.usuario(d) == null ? Servidor.erro(1, "Usuário não encontrado.")
                : Servidor.ok("items", d.tabela("produtos_post")));
    }

    // ---------------------------------------------------------------- product by bar code

    private static JSONObject produtos(Dados d, Requisicao req) throws Exception {
        JSONObject u = req.usuario(d);
        String ean = req.get("p_ean", "").trim();
        if (u == null) {
            return Servidor.erro(1, "Usuário não encontrado.");
        }
        if (ean.isEmpty()) {
            return Servidor.erro(1, "Informe o código de barras.");
        }
        JSONArray lista = new JSONArray();
        // the EAN-13 of the product, or the ITF-14 of its box
        for (JSONObject p : d.filtra("produtos_ean", o -> o.optString("ean").equals(ean) || o.optString("codigo_caixa").equals(ean))) {
            JSONObject r = new JSONObject(p.toString());
            r.remove("ean");
            r.remove("codigo_caixa");
            lista.put(r);
        }
        int idConsulta = d.proximoId("consultas_produto", "id_consulta");
        d.insere("consultas_produto", new JSONObject().put("id_consulta", idConsulta).put("id_usuario", u.optInt("id_usuario"))
                .put("ean", ean).put("encontrados", lista.length()));
        return Servidor.ok("produtos", lista, "id_consulta", idConsulta);
    }

    private static JSONObject registraVenda(Dados d, Requisicao req, boolean comFoto) throws Exception {
        JSONObject vendedor = req.usuario(d);
        JSONObject consulta = d.porId("consultas_produto", "id_consulta", req.inteiro("p_id_consulta", -1));
        if (vendedor == null) {
            return Servidor.erro(1, "Vendedor não encontrado.");
        }
        if (consulta == null || consulta.optInt("encontrados") == 0) {
            return Servidor.erro(1, "Consulta de produto não encontrada.");
        }
        JSONObject venda = new JSONObject().put("id_venda", d.proximoId("vendas_registradas", "id_venda"))
                .put("id_consulta", consulta.optInt("id_consulta")).put("id_usuario", vendedor.optInt("id_usuario"));
        if (comFoto) {
            byte[] foto = req.arquivos.get("p_arquivo");
            if (foto == null || foto.length == 0) {
                return Servidor.erro(1, "Envie a foto do cupom ou a chave da NF-e.");
            }
            venda.put("tamanho_foto", foto.length);
        } else {
            String chave = req.get("p_chnfe", "").replaceAll("\\s", "");
            if (!chave.matches("\\d{44}")) {
                return Servidor.erro(1, "Chave da NF-e inválida: são 44 números.");
            }
            if (!d.filtra("vendas_registradas", o -> chave.equals(o.optString("chnfe"))).isEmpty()) {
                return Servidor.erro(1, "Esta nota fiscal já foi registrada.");
            }
            venda.put("chnfe", chave).put("linknfe", req.get("p_linknfe", ""));
        }
        d.insere("vendas_registradas", venda);
        return Servidor.erro(0, "Venda registrada! Os pontos serão creditados após a conferência.");
    }

    // ---------------------------------------------------------------- quick purchase and carts

    /** A product as the app reads it, with its colours and the user's favourite flags. */
    private static JSONObject produtoCR(Dados d, JSONObject u, JSONObject p) throws Exception {
        JSONObject r = new JSONObject(p.toString());
        JSONArray cores = r.optJSONArray("cores");
        for (int i = 0; i < cores.length(); i++) {
            JSONObject c = cores.optJSONObject(i);
            int idCor = c.optInt("id");
            c.put("id_produto", p.optInt("id"));
            c.put("preco", p.optString("preco"));
            c.put("favorito", d.filtra("compra_rapida_favoritos", o -> o.optInt("id_usuario") == u.optInt("id_usuario")
                    && o.optInt("id_cor") == idCor).isEmpty() ? 0 : 1);
        }
        return r;
    }

    /** {produto, cor} of a colour id, or null. */
    private static JSONObject[] cor(Dados d, int idCor) {
        for (JSONObject p : d.filtra("compra_rapida_produtos", o -> true)) {
            JSONArray cores = p.optJSONArray("cores");
            for (int i = 0; i < cores.length(); i++) {
                if (cores.optJSONObject(i).optInt("id") == idCor) {
                    return new JSONObject[]{p, cores.optJSONObject(i)};
                }
            }
        }
        return null;
    }

    /** One cart item (a colour) as carts and the wish list reply it. */
    private static JSONObject itemCarrinho(Dados d, int idCor) throws Exception {
        JSONObject[] pc = cor(d, idCor);
        JSONObject o = new JSONObject().put("id_c", idCor);
        if (pc == null) {
            return o.put("titulo", "Produto indisponível").put("descricao", "").put("preco", "0").put("imgs", new JSONArray());
        }
        String titulo = pc[1].optString("titulo", "");
        return o.put("id_produto", pc[0].optInt("id")).put("id", pc[0].optInt("id"))
                .put("titulo", titulo.isEmpty() ? pc[0].optString("titulo") : titulo)
                .put("descricao", pc[0].optString("descricao")).put("preco", pc[0].optString("preco")).put("imgs", pc[1].optJSONArray("imgs"));
    }

    private static JSONObject carrinhoJson(Dados d, JSONObject c) throws Exception {
        JSONArray itens = new JSONArray();
        JSONArray ids = c.optJSONArray("itens");
        for (int i = 0; i < ids.length(); i++) {
            itens.put(itemCarrinho(d, ids.optInt(i)));
        }
        JSONObject r = new JSONObject().put("id_c", c.optLong("id_c")).put("status", c.optString("status"))
                .put("observacao_cliente", c.optString("observacao_cliente", "")).put("observacao_representante", c.optString("observacao_representante", ""))
                .put("data_insercao", c.optString("data_insercao", "")).put("itens", itens);
        JSONObject p = EndpointsClientes.empresa(d, c.optInt("id_pessoa"));
        if (p != null) {
            r.put("empresa", new JSONObject().put("id", p.optInt("id_pessoa")).put("razao_social", p.optString("razao_social"))
                    .put("cnpj", p.optString("cnpj")).put("fantasia", p.optString("nome_fantasia")));
        }
        return r;
    }

    /** One of the user's stores, or for a representative also a client he serves (as ws_clientes lists them). */
    private static boolean temLoja(Dados d, JSONObject u, int idPessoa) {
        if (u != null && EndpointsClientes.contem(u.optJSONArray("lojas"), idPessoa)) {
            return true;
        }
        JSONObject cliente = d.porId("clientes", "id_pessoa", idPessoa);
        return u != null && ehRep(u) && cliente != null && cliente.optInt("id_representante") == u.optInt("id_usuario");
    }

    private static boolean ehRep(JSONObject u) {
        return u.optInt("is_rep") == 1;
    }

    /**
     * Carts a user sees: a store's staff see their stores' carts; a representative sees the carts of the stores he
     * serves once they are finalized (not while still being typed).
     */
    private static boolean visivel(Dados d, JSONObject u, JSONObject c) {
        if (u == null || !temLoja(d, u, c.optInt("id_pessoa"))) {
            return false;
        }
        return !ehRep(u) || !"D".equals(c.optString("status")) || c.optInt("id_usuario") == u.optInt("id_usuario");
    }

    /** The user's newest cart being typed (of the given store, or any when idPessoa < 0). */
    private static JSONObject carrinhoAberto(Dados d, JSONObject u, int idPessoa) {
        JSONObject aberto = null;
        for (JSONObject c : d.filtra("carrinhos", o -> o.optInt("id_usuario") == u.optInt("id_usuario") && "D".equals(o.optString("status"))
                && (idPessoa < 0 || o.optInt("id_pessoa") == idPessoa))) {
            if (aberto == null || c.optLong("id_c") > aberto.optLong("id_c")) {
                aberto = c;
            }
        }
        return aberto;
    }

    /** The cart a request names ("" = the user's open cart), if the user may see it. */
    private static JSONObject carrinhoPedido(Dados d, JSONObject u, String id) {
        if (u == null) {
            return null;
        }
        if (id == null || id.isEmpty()) {
            return carrinhoAberto(d, u, -1);
        }
        try {
            JSONObject c = d.porId("carrinhos", "id_c", Long.parseLong(id));
            return c != null && visivel(d, u, c) ? c : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JSONObject novoCarrinho(Dados d, JSONObject u, int idPessoa, String status, String obs, JSONArray itens) throws Exception {
        JSONObject c = new JSONObject().put("id_c", d.proximoId("carrinhos", "id_c")).put("id_usuario", u.optInt("id_usuario"))
                .put("id_pessoa", idPessoa).put("status", status).put("observacao_cliente", obs).put("observacao_representante", "")
                .put("data_insercao", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).put("itens", itens);
        d.insere("carrinhos", c);
        return c;
    }

    private static JSONObject compraItem(Dados d, Requisicao req) throws Exception {
        JSONObject u = req.usuario(d);
        int idCor = req.inteiro("p_id_produto_cor", -1);
        if (u == null) {
            return Servidor.erro(1, "Usuário não encontrado.");
        }
        if (cor(d, idCor) == null) {
            return Servidor.erro(1, "Produto não encontrado.");
        }
        JSONObject c;
        String idCarrinho = req.get("p_id_carrinho", "");
        if (!idCarrinho.isEmpty() && !"0".equals(idCarrinho)) {
            c = carrinhoPedido(d, u, idCarrinho);
            if (c == null) {
                return Servidor.erro(1, "Sacola não encontrada.");
            }
        } else {
            int idPessoa = req.inteiro("p_id_empresa", u.optJSONArray("lojas").length() == 1 ? u.optJSONArray("lojas").optInt(0) : -1);
            if (idPessoa < 0) {
                return Servidor.erro(1, "Escolha a loja da compra.");
            }
            if (!temLoja(d, u, idPessoa)) {
                return Servidor.erro(1, "Loja não permitida para este usuário.");
            }
            c = carrinhoAberto(d, u, idPessoa);
            if (c == null) {
                c = novoCarrinho(d, u, idPessoa, "D", "", new JSONArray());
            }
        }
        if (!"D".equals(c.optString("status"))) {
            return Servidor.erro(1, "Esta compra já foi finalizada.");
        }
        JSONArray itens = c.optJSONArray("itens");
        for (int i = 0; i < itens.length(); i++) {
            if (itens.optInt(i) == idCor) {
                return Servidor.erro(1, "Este produto já está na sacola.");
            }
        }
        itens.put(idCor);
        return Servidor.ok("id_carrinho", c.optLong("id_c"));
    }

    /**
     * Finalize (D to A, the store, or the representative for a store he serves), attend (A to E, the representative),
     * cancel (D or A to C); notes.
     */
    private static JSONObject alteraCarrinho(Dados d, Requisicao req) throws Exception {
        JSONObject u = req.usuario(d);
        JSONObject j = req.json();
        JSONObject c = carrinhoPedido(d, u, j.optString("id_carrinho", "x"));
        if (c == null) {
            return Servidor.erro(1, "Sacola não encontrada.");
        }
        String de = c.optString("status");
        String para = j.optString("status", de);
        if (!de.equals(para)) {
            boolean permitido = ("A".equals(para) && "D".equals(de))
                    || ("E".equals(para) && "A".equals(de) && ehRep(u))
                    || ("C".equals(para) && ("D".equals(de) || "A".equals(de)));
            if (!permitido) {
                return Servidor.erro(1, "Mudança de situação não permitida.");
            }
            if ("A".equals(para) && c.optJSONArray("itens").length() == 0) {
                return Servidor.erro(1, "A sacola está vazia.");
            }
            c.put("status", para);
        }
        // the client's note: from the store, or from the representative finalizing the cart he filled
        if (j.has("observacao_cliente") && (!ehRep(u) || "D".equals(de))) {
            c.put("observacao_cliente", j.optString("observacao_cliente", ""));
        }
        if (j.has("observacao_representante") && ehRep(u)) {
            c.put("observacao_representante", j.optString("observacao_representante", ""));
        }
        String msg = "A".equals(para) && !de.equals(para) ? "Compra #" + c.optLong("id_c") + " enviada ao representante."
                : "E".equals(para) && !de.equals(para) ? "Compra #" + c.optLong("id_c") + " efetivada." : "Sacola atualizada.";
        return Servidor.erro(0, msg);
    }

    /** The stores (pessoas) of a user's list. */
    private static List<JSONObject> lojas(Dados d, JSONObject u) {
        List<JSONObject> l = new ArrayList<>();
        JSONArray ids = u.optJSONArray("lojas");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject p = d.porId("pessoas", "id_pessoa", ids.optInt(i));
            if (p != null) {
                l.add(p);
            }
        }
        return l;
    }

    private static JSONArray empresas(Dados d, JSONObject u) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject p : lojas(d, u)) {
            a.put(new JSONObject().put("id", p.optInt("id_pessoa")).put("razao_social", p.optString("razao_social"))
                    .put("cnpj", p.optString("cnpj")).put("fantasia", p.optString("nome_fantasia")));
        }
        return a;
    }

    /** The representative of the user's first store (the user himself when he is one). */
    private static JSONObject representante(Dados d, JSONObject u) {
        if (ehRep(u)) {
            return u;
        }
        for (JSONObject p : lojas(d, u)) {
            JSONObject rep = d.porId("usuarios", "id_usuario", p.optInt("id_representante", -1));
            if (rep != null) {
                return rep;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- ready stock

    private static int qtdPares(JSONObject p) {
        int qtd = 0;
        JSONArray g = p.optJSONArray("grade");
        for (int i = 0; i < g.length(); i++) {
            qtd += g.optJSONObject(i).optInt("quantidade");
        }
        return qtd;
    }

    /** A user's ready-stock favourites of one group (0 = the loose ones). */
    private static List<JSONObject> favoritosPE(Dados d, JSONObject u, int grupo) {
        return d.filtra("pronta_entrega_favoritos", o -> o.optInt("id_usuario") == u.optInt("id_usuario") && o.optInt("id_grupo_favorito") == grupo);
    }

    private static JSONArray itensPE(Dados d, List<JSONObject> favoritos, boolean comGrades) throws Exception {
        JSONArray itens = new JSONArray();
        for (JSONObject f : favoritos) {
            JSONObject p = d.porId("pronta_entrega", "id_pronta_entrega", f.optInt("id_pronta_entrega"));
            if (p == null) {
                continue;
            }
            JSONObject i = new JSONObject().put("imagem", p.optString("link_imagem")).put("id_pronta_entrega", p.optInt("id_pronta_entrega"))
                    .put("preco", p.optDouble("preco")).put("referencia", p.optString("referencia"));
            if (comGrades) {
                i.put("grades", p.optJSONArray("grade"));
            }
            itens.put(i);
        }
        return itens;
    }

    // ---------------------------------------------------------------- orders

    private static final String[] ETAPAS = {"Recebido", "Em produção", "Faturado", "Entregue"};

    /** The order's issue date: seed field dias_atras counted back from today. */
    private static Calendar emissao(JSONObject p) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -p.optInt("dias_atras"));
        return c;
    }

    private static String br(Calendar c) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(c.getTime());
    }

    /**
     * The user's orders, newest first, filtered by stores (p_empresas, default all of the user's), stages (p_etapas:
     * one value per stage, 0 = not wanted; none wanted = all) and period (p_periodo 0..3 = 6 months, 1, 2, 5 years).
     */
    private static List<JSONObject> pedidosFiltrados(Dados d, JSONObject u, Requisicao req) throws Exception {
        Set<Integer> empresas = new HashSet<>();
        for (String e : req.get("p_empresas", "").split(",")) {
            if (!e.trim().isEmpty() && temLoja(d, u, Integer.parseInt(e.trim()))) {
                empresas.add(Integer.parseInt(e.trim()));
            }
        }
        if (req.get("p_empresas", "").trim().isEmpty()) {
            JSONArray l = u.optJSONArray("lojas");
            for (int i = 0; i < l.length(); i++) {
                empresas.add(l.optInt(i));
            }
        }
        Set<Integer> etapas = new HashSet<>();
        for (String e : req.get("p_etapas", "").split(",")) {
            if (!e.trim().isEmpty() && !"0".equals(e.trim())) {
                etapas.add(Integer.parseInt(e.trim()));
            }
        }
        int[] meses = {6, 12, 24, 60};
        Calendar limite = Calendar.getInstance();
        limite.add(Calendar.MONTH, -meses[Math.max(0, Math.min(3, req.inteiro("p_periodo", 0)))]);
        List<JSONObject> l = d.filtra("pedidos_clientes", p -> empresas.contains(p.optInt("id_pessoa"))
                && (etapas.isEmpty() || etapas.contains(p.optInt("etapa"))) && !emissao(p).before(limite));
        l.sort((a, b) -> a.optInt("dias_atras") != b.optInt("dias_atras") ? Integer.compare(a.optInt("dias_atras"), b.optInt("dias_atras"))
                : b.optString("id_pedido").compareTo(a.optString("id_pedido")));
        return l;
    }

    private static JSONObject pedidoJson(Dados d, JSONObject p, boolean detalhes) throws Exception {
        JSONObject cli = d.porId("pessoas", "id_pessoa", p.optInt("id_pessoa"));
        Calendar emissao = emissao(p);
        Calendar previsao = (Calendar) emissao.clone();
        previsao.add(Calendar.DAY_OF_MONTH, 30);
        JSONObject r = new JSONObject().put("cnpj", cli.optString("cnpj")).put("cliente", cli.optString("razao_social"))
                .put("fantasia", cli.optString("nome_fantasia")).put("id_pedido", p.optString("id_pedido"))
                .put("quantidade", p.optInt("quantidade")).put("valor", p.optDouble("valor")).put("data_emissao", br(emissao))
                .put("data_previsao", br(previsao)).put("id_representante", p.optInt("id_representante"))
                .put("nome_rep", p.optString("nome_rep")).put("fantasia_rep", p.optString("fantasia_rep"))
                .put("id_marca", p.optInt("id_marca")).put("marca", p.optString("marca"));
        JSONArray etapas = new JSONArray();
        for (int i = 0; i < ETAPAS.length; i++) {
            boolean concluida = i < p.optInt("etapa");
            // stages 10 days apart, counted back from today like the issue date, so none lies ahead
            Calendar data = Calendar.getInstance();
            data.add(Calendar.DAY_OF_MONTH, -Math.max(0, p.optInt("dias_atras") - i * 10));
            String extra = i == 2 && concluida && p.has("chave_nfe") ? "NF" + p.optString("nf") + ":" + p.optString("chave_nfe") : "";
            etapas.put(new JSONObject().put("concluido", concluida ? 1 : 0).put("data", concluida ? br(data) : "")
                    .put("descricao", ETAPAS[i]).put("extra", extra));
        }
        r.put("etapas", etapas);
        if (detalhes) {
            r.put("nf", p.optString("nf", ""));
            r.put("itens", p.optJSONArray("itens"));
        }
        return r;
    }
}
