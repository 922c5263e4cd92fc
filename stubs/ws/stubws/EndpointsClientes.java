/*
 * STAND-IN (part of the web-service replacement, see Servidor): clients and CRM, prospects, agenda, conversations and rewards.
 * A user's clients are the stores of usuarios.lojas (pessoas.json), the client companies of clientes.json whose
 * id_representante is the user (all of them for an app admin) and the prospects of prospectos.json the user registered.
 * Tables of its own: cidades, redes_lojas, clientes, clientes_indicadores, prospectos, crm_funcionarios,
 * crm_observacoes (written by update_obs_crm), eventos, premios, pontos_usuarios, premios_solicitados,
 * contatos_empresa, conversas.
 */
package stubws;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registers with a Servidor one handler per endpoint name for clients, CRM staff, prospects,
 * agenda events, rewards and conversations, each a lambda that reads the shared Dados tables and
 * returns a Servidor.ok or Servidor.erro object. Nearly every handler first resolves the caller
 * with req.usuario and answers an error when none is found. The client list, group totals and
 * single-store lookups all build on clientesDoUsuario. It merges three sources: the user's stores
 * from pessoas, the clientes whose id_representante is the user (every one when admin_app is 1),
 * and the user's own prospectos reshaped to the same fields. Sales figures come from
 * clientes_indicadores matched by id_pessoa, and the client list filters by search text, network
 * code and days without buying, sorts by razao_social and pages by POR_PAGINA. Changes to shared
 * records, such as prospect fields, event edits and the point and stock deduction for rewards, run
 * inside synchronized blocks on the Dados instance.
 */
final class EndpointsClientes {

    /** Clients per page of ws_clientes. */
    static final int POR_PAGINA = 10;

    private EndpointsClientes() {
    }

    static void registra(Servidor s) {
        Dados d = s.dados;
        s.registra("clientes", req -> clientes(d, req));
        s.registra("grupos_clientes", req -> grupos(d, req));
        s.registra("cliente", req -> loja(d, req, true));
        s.registra("busca_loja", req -> loja(d, req, false));
        s.registra("crm_cliente", req -> crm(d, req));
        s.registra("crm_cliente_detalhes", req -> crmDetalhes(d, req));
        s.registra("update_obs_crm", req -> atualizaObs(d, req));
        s.registra("busca_cidades", req -> {
            JSONArray itens = new JSONArray();
            for (JSONObject c : d.filtra("cidades", o -> true)) {
                itens.put(c);
            }
            return Servidor.ok("itens", itens);
        });
        s.registra("busca_prospecto", req -> buscaProspecto(d, req));
        s.registra("salva_prospecto", req -> salvaProspecto(d, req));
        s.registra("exclui_prospecto", req -> {
            JSONObject u = req.usuario(d);
            int id = req.inteiro("p_id_pessoa", -1);
            if (u == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            return d.remove("prospectos", o -> o.optInt("id_pessoa") == id && o.optInt("id_usuario") == u.optInt("id_usuario"))
                    ? Servidor.ok("mensagem", "Prospecto excluído.") : Servidor.erro(1, "Prospecto não encontrado.");
        });
        s.registra("eventos", req -> eventos(d, req, false));
        s.registra("eventos_pessoa", req -> eventos(d, req, true));
        s.registra("busca_evento", req -> {
            JSONObject u = req.usuario(d);
            JSONObject e = d.porId("eventos", "id_evento", req.inteiro("p_id_evento", -1));
            if (u == null || e == null || e.getInt("id_usuario") != u.getInt("id_usuario") || "E".equals(e.getString("status"))) {
                return Servidor.erro(1, "Evento não encontrado.");
            }
            JSONObject o = eventoJson(d, e);
            o.remove("tipo");
            return Servidor.ok("evento", o);
        });
        s.registra("envia_evento", req -> enviaEvento(d, req));
        s.registra("premios", req -> premios(d, req));
        s.registra("solicita_premio_tam", req -> solicitaPremio(d, req));
        s.registra("contatos_usuario", req -> {
            if (req.usuario(d) == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            JSONArray grupos = new JSONArray();
            for (JSONObject g : d.filtra("contatos_empresa", o -> true)) {
                grupos.put(g);
            }
            return Servidor.ok("contatos", grupos);
        });
        s.registra("busca_contatos", req -> {
            JSONObject u = req.usuario(d);
            if (u == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            JSONArray lista = new JSONArray();
            for (JSONObject o : d.filtra("usuarios", o -> "A".equals(o.optString("status")) && o.optInt("id_usuario") != u.optInt("id_usuario"))) {
                lista.put(new JSONObject().put("id_usuario", o.getInt("id_usuario")).put("nome", o.getString("nome"))
                        .put("login", o.getString("login")).put("telefone", o.getString("telefone")).put("email", o.getString("email"))
                        .put("perfil", o.getString("perfil")).put("status", o.getString("status"))
                        .put("data_cadastro", o.getString("data_cadastro")).put("departamento", o.optString("departamento", ""))
                        .put("online", o.optString("online", "0")));
            }
            return Servidor.ok("usuarios", lista);
        });
        s.registra("busca_conversas", req -> conversas(d, req));
    }

    // ---------------------------------------------------------------- clients

    /** The clients the user may see, each as one object with the pessoas fields plus id_pessoa_origem. */
    static List<JSONObject> clientesDoUsuario(Dados d, JSONObject u) throws Exception {
        List<JSONObject> lista = new ArrayList<>();
        JSONArray lojas = u.optJSONArray("lojas");
        boolean admin = "1".equals(u.optString("admin_app"));
        for (JSONObject p : d.filtra("pessoas", o -> true)) {
            if (admin || contem(lojas, p.getInt("id_pessoa"))) {
                lista.add(new JSONObject(p.toString()).put("id_pessoa_origem", Integer.toString(p.getInt("id_pessoa"))));
            }
        }
        for (JSONObject c : d.filtra("clientes", o -> admin || o.optInt("id_representante") == u.optInt("id_usuario"))) {
            lista.add(new JSONObject(c.toString()).put("id_pessoa_origem", Integer.toString(c.getInt("id_pessoa"))));
        }
        for (JSONObject p : d.filtra("prospectos", o -> o.optInt("id_usuario") == u.optInt("id_usuario"))) {
            JSONObject cidade = d.porId("cidades", "id_cidade", p.optInt("id_cidade", 0));
            lista.add(new JSONObject().put("id_pessoa", p.getInt("id_pessoa")).put("id_pessoa_origem", "")
                    .put("razao_social", p.getString("razao_social")).put("nome_fantasia", p.getString("fantasia"))
                    .put("cnpj", p.getString("cpf_cnpj")).put("cidade", cidade == null ? "" : cidade.getString("nome"))
                    .put("uf", cidade == null ? "" : cidade.getString("sigla_estado"))
                    .put("endereco", p.getString("endereco") + (p.getString("numero").isEmpty() ? "" : ", " + p.getString("numero")))
                    .put("cep", p.getString("cep")));
        }
        return lista;
    }

    static boolean contem(JSONArray a, int v) {
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optInt(i) == v) {
                return true;
            }
        }
        return false;
    }

    /** A client as the list and header read it: fields of the record plus its sales figures. */
    private static JSONObject clienteJson(Dados d, JSONObject c) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id_pessoa", c.getInt("id_pessoa"));
        o.put("id_pessoa_origem", c.getString("id_pessoa_origem"));
        o.put("razao_social", c.getString("razao_social"));
        o.put("nome_fantasia", c.getString("nome_fantasia"));
        o.put("cnpj", c.getString("cnpj"));
        o.put("descricao_cidade", c.optString("cidade").isEmpty() ? "" : c.getString("cidade") + " - " + c.optString("uf"));
        o.put("endereco", c.optString("endereco"));
        if (c.has("latitude") && !c.isNull("latitude")) {
            o.put("latitude", Double.toString(c.getDouble("latitude")));
            o.put("longitude", Double.toString(c.getDouble("longitude")));
        }
        o.put("geo_endereco", c.optString("endereco") + ", " + c.optString("cidade") + " - " + c.optString("uf") + ", " + c.optString("cep"));
        o.put("codigo_rede_loja", c.has("id_rede_loja") && !c.isNull("id_rede_loja") ? c.get("id_rede_loja") : JSONObject.NULL);
        JSONObject ind = d.porId("clientes_indicadores", "id_pessoa", c.getInt("id_pessoa"));
        if (ind != null) {
            for (String k : new String[]{"qtd_vendas_3_meses", "qtd_vendas_6_meses", "qtd_vendas_12_meses", "dias_sem_comprar"}) {
                o.put(k, ind.getInt(k));
            }
            String v = ind.optString("ultima_visita");
            o.put("ultima_visita", v.length() < 10 ? "" : v.substring(8, 10) + "/" + v.substring(5, 7) + "/" + v.substring(0, 4));
        }
        // the overdue títulos its Pagamentos tab lists (ws_titulos_atrasados)
        o.put("titulos_pendentes", d.filtra("vendas_titulos", t -> t.optInt("id_pessoa") == c.optInt("id_pessoa") && t.optInt("dias_vencimento") < 0).size());
        return o;
    }

    static int dias(Dados d, JSONObject c) {
        JSONObject ind = d.porId("clientes_indicadores", "id_pessoa", c.optInt("id_pessoa"));
        return ind == null ? 0 : ind.optInt("dias_sem_comprar");
    }

    private static Object clientes(Dados d, Requisicao req) throws Exception {
        JSONObject u = req.usuario(d);
        if (u == null) {
            return Servidor.erro(1, "Usuário não encontrado.");
        }
        String busca = req.get("p_search", "").trim().toLowerCase(Locale.ROOT);
        String grupo = req.get("p_codgrupo", "");
        int min = req.inteiro("p_periodo_min", 0);
        int max = req.inteiro("p_periodo_max", 999999);
        int pagina = Math.max(1, req.inteiro("p_pagina", 1));
        List<JSONObject> filtrados = new ArrayList<>();
        for (JSONObject c : clientesDoUsuario(d, u)) {
            String digitos = busca.replaceAll("[^0-9]", "");
            boolean achou = busca.isEmpty() || c.getString("razao_social").toLowerCase(Locale.ROOT).contains(busca)
                    || c.getString("nome_fantasia").toLowerCase(Locale.ROOT).contains(busca)
                    || (!digitos.isEmpty() && c.getString("cnpj").contains(digitos));
            boolean doGrupo = grupo.isEmpty() || grupo.equals(c.has("id_rede_loja") && !c.isNull("id_rede_loja") ? c.get("id_rede_loja").toString() : "");
            int dias = dias(d, c);
            if (achou && doGrupo && dias >= min && dias <= max) {
                filtrados.add(c);
            }
        }
        filtrados.sort(Comparator.comparing(o -> o.optString("razao_social")));
        JSONArray lojas = new JSONArray();
        for (int i = (pagina - 1) * POR_PAGINA; i < Math.min(filtrados.size(), pagina * POR_PAGINA); i++) {
            lojas.put(clienteJson(d, filtrados.get(i)));
        }
        return Servidor.ok("lojas", lojas);
    }

    private static Object grupos(Dados d, Requisicao req) throws Exception {
        JSONObject u = req.usuario(d);
        if (u == null) {
            return Servidor.erro(1, "Usuário não encontrado.");
        }
        String busca = req.get("p_search", "").trim().toLowerCase(Locale.ROOT);
        int min = req.inteiro("p_periodo_min", 0);
        int max = req.inteiro("p_periodo_max", 999999);
        List<JSONObject> clientes = clientesDoUsuario(d, u);
        JSONArray grupos = new JSONArray();
        for (JSONObject r : d.filtra("redes_lojas", o -> true)) {
            if (!busca.isEmpty() && !r.getString("nome").toLowerCase(Locale.ROOT).contains(busca) && !busca.equals(r.get("codigo").toString())) {
                continue;
            }
            int q3 = 0, q6 = 0, q12 = 0, dias = Integer.MAX_VALUE, membros = 0;
            for (JSONObject c : clientes) {
                if (c.optInt("id_rede_loja", -1) != r.getInt("codigo")) {
                    continue;
                }
                membros++;
                JSONObject ind = d.porId("clientes_indicadores", "id_pessoa", c.getInt("id_pessoa"));
                if (ind != null) {
                    q3 += ind.getInt("qtd_vendas_3_meses");
                    q6 += ind.getInt("qtd_vendas_6_meses");
                    q12 += ind.getInt("qtd_vendas_12_meses");
                    dias = Math.min(dias, ind.getInt("dias_sem_comprar"));
                }
            }
            if (membros == 0) {
                continue;
            }
            dias = dias == Integer.MAX_VALUE ? 0 : dias;
            if (dias < min || dias > max) {
                continue;
            }
            grupos.put(new JSONObject().put("codigo", r.getInt("codigo")).put("nome", r.getString("nome"))
                    .put("qtd_vendas_3_meses", q3).put("qtd_vendas_6_meses", q6).put("qtd_vendas_12_meses", q12)
                    .put("dias_sem_comprar", dias));
        }
        return Servidor.ok("grupos", grupos);
    }

    /** ws_cliente (the client header) and ws_busca_loja (the store to route to): one of the user's clients. */
    private static Object loja(Dados d, Requisicao req, boolean comVendas) throws Exception {
        JSONObject u = req.usuario(d);
        if (u == null) {
            return Servidor.erro(1, "Usuário não encontrado.");
        }
        int id = req.inteiro("p_id_pessoa", -1);
        for (JSONObject c : clientesDoUsuario(d, u)) {
            if (c.getInt("id_pessoa") == id) {
                JSONObject o = clienteJson(d, c);
                if (!comVendas) {
                    for (String k : new String[]{"qtd_vendas_3_meses", "qtd_vendas_6_meses", "qtd_vendas_12_meses", "dias_sem_comprar", "titulos_pendentes"}) {
                        o.remove(k);
                    }
                }
                return Servidor.ok("loja", o);
            }
        }
        return Servidor.erro(1, "Cliente não encontrado.");
    }

    // ---------------------------------------------------------------- CRM

    private static String funcao(JSONObject u) {
        switch (u.optString("perfil")) {
            case "L":
                return "lojista";
            case "V":
                return "vendedor";
            case "F":
                return "financeiro";
            case "S":
                return "marketeiro";
            default:
                return "";
        }
    }

    /** Staff of a store: its users (by profile) and the extra staff of crm_funcionarios. */
    private static List<JSONObject> funcionarios(Dados d, int idPessoa) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject u : d.filtra("usuarios", o -> o.optInt("id_pessoa") == idPessoa && "A".equals(o.optString("status")))) {
            if (!funcao(u).isEmpty()) {
                l.add(new JSONObject(u.toString()).put("funcao", funcao(u)));
            }
        }
        l.addAll(d.filtra("crm_funcionarios", o -> o.optInt("id_pessoa") == idPessoa));
        return l;
    }

    private static Object crm(Dados d, Requisicao req) throws Exception {
        JSONObject u = req.usuario(d);
        if (u == null) {
            return Servidor.erro(1, "Usuário não encontrado.");
        }
        int id = req.inteiro("p_id_pessoa", -1);
        Map<String, JSONArray> listas = new LinkedHashMap<>();
        for (String k : new String[]{"compradores", "vendedores", "marketeiros", "vitrinistas", "financeiros", "lojistas"}) {
            listas.put(k, new JSONArray());
        }
        String responsavel = "";
        for (JSONObject f : funcionarios(d, id)) {
            JSONArray a = listas.get(f.getString("funcao") + ("vendedor".equals(f.getString("funcao")) || "comprador".equals(f.getString("funcao")) ? "es" : "s"));
            a.put(new JSONObject().put("id_usuario", f.getInt("id_usuario")).put("nome", f.getString("nome"))
                    .put("imagem", displayImg("usuarios", "id_usuario", f.getInt("id_usuario"))));
            if (responsavel.isEmpty()) {
                responsavel = f.optString("responsavel_loja", "");
            }
        }
        JSONObject r = Servidor.ok("responsavel", responsavel);
        for (Map.Entry<String, JSONArray> e : listas.entrySet()) {
            r.put(e.getKey(), e.getValue());
        }
        return r;
    }

    private static JSONObject pessoaCrm(Dados d, int id) {
        JSONObject u = d.porId("usuarios", "id_usuario", id);
        return u != null ? u : d.porId("crm_funcionarios", "id_usuario", id);
    }

    private static Object crmDetalhes(Dados d, Requisicao req) throws Exception {
        if (req.usuario(d) == null) {
            return Servidor.erro(1, "Usuário não encontrado.");
        }
        JSONObject f = pessoaCrm(d, req.inteiro("p_id_usuario_src", -1));
        if (f == null) {
            return Servidor.erro(1, "Funcionário não encontrado.");
        }
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id_usuario", "nome", "login", "email", "telefone", "cpf", "status", "id_perfil", "desc_perfil"}) {
            o.put(k, f.get(k));
        }
        o.put("responsavel_loja", f.optString("responsavel_loja", ""));
        o.put("data_nascimento", EndpointsUsuario.dataBr(f.optString("data_nascimento", "")));
        o.put("data_cadastro", EndpointsUsuario.dataBr(f.optString("data_cadastro", "")));
        JSONObject atributos = f.has("atributos") ? new JSONObject(f.getJSONObject("atributos").toString()) : new JSONObject();
        JSONObject obs = d.porId("crm_observacoes", "id_usuario", f.getInt("id_usuario"));
        if (obs != null) {
            atributos.put("ID_ATRIBUTO_PADRAO_OBSERVACAO", obs.getString("obs"));
        }
        o.put("atributos", atributos);
        return Servidor.ok("usuario", o);
    }

    private static Object atualizaObs(Dados d, Requisicao req) throws Exception {
        JSONObject u = req.usuario(d);
        if (u == null) {
            return Servidor.erro(1, "Usuário não encontrado.");
        }
        JSONObject j = req.json();
        int alvo = j.optInt("id_usuario_alteracao", -1);
        if (pessoaCrm(d, alvo) == null) {
            return Servidor.erro(1, "Funcionário não encontrado.");
        }
        String texto = j.optString("obs", "").trim();
        if (texto.length() > 500) {
            return Servidor.erro(1, "A observação pode ter no máximo 500 caracteres.");
        }
        d.remove("crm_observacoes", o -> o.optInt("id_usuario") == alvo);
        d.insere("crm_observacoes", new JSONObject().put("id_usuario", alvo).put("obs", texto)
                .put("id_usuario_autor", u.getInt("id_usuario")));
        return Servidor.ok("mensagem", "Observação salva.");
    }

    // ---------------------------------------------------------------- prospects

    private static Object buscaProspecto(Dados d, Requisicao req) throws Exception {
        JSONObject u = req.usuario(d);
        int id = req.inteiro("p_id_pessoa", -1);
        List<JSONObject> l = d.filtra("prospectos", o -> u != null && o.optInt("id_pessoa") == id && o.optInt("id_usuario") == u.optInt("id_usuario"));
        if (l.isEmpty()) {
            return Servidor.erro(1, "Prospecto não encontrado.");
        }
        JSONObject p = l.get(0);
        JSONObject cidade = d.porId("cidades", "id_cidade", p.optInt("id_cidade", 0));
        JSONObject item = new JSONObject();
        item.put("id_pessoa", p.getInt("id_pessoa"));
        item.put("razao_social", p.getString("razao_social"));
        item.put("fantasia", p.getString("fantasia"));
        item.put("cpf_cnpj", p.getString("cpf_cnpj"));
        for (String k : new String[]{"numero", "endereco", "bairro", "complemento", "cep", "telefone", "email"}) {
            item.put(k, p.getString(k));
        }
        item.put("instram", p.getString("instagram"));
        item.put("sigla_estado", cidade == null ? "" : cidade.getString("sigla_estado"));
        item.put("cidade", cidade == null ? "" : cidade.getString("nome"));
        return Servidor.ok("item", item);
    }

    private static Object salvaProspecto(Dados d, Requisicao req) throws Exception {
        JSONObject u = req.usuario(d);
        if (u == null) {
            return Servidor.erro(1, "Usuário não encontrado.");
        }
        String doc = req.get("p_cpf_cnpj", "").replaceAll("[^0-9]", "");
        if (doc.length() != 11 && doc.length() != 14) {
            return Servidor.erro(1, "Informe um CPF ou CNPJ válido.");
        }
        if (req.get("p_nome_razao_social", "").trim().isEmpty()) {
            return Servidor.erro(1, "Informe o nome ou a razão social.");
        }
        int idCidade = req.inteiro("p_id_cidade", 0);
        if (d.porId("cidades", "id_cidade", idCidade) == null) {
            return Servidor.erro(1, "Cidade não encontrada.");
        }
        int id = req.inteiro("p_id_pessoa", -1);
        int dono = u.getInt("id_usuario");
        if (d.filtra("prospectos", o -> o.optString("cpf_cnpj").equals(doc) && o.optInt("id_pessoa") != id).size() > 0) {
            return Servidor.erro(1, "Já existe um prospecto com este CPF/CNPJ.");
        }
        JSONObject p;
        if (id == -1) {
            p = new JSONObject().put("id_pessoa", Math.max(501, d.proximoId("prospectos", "id_pessoa"))).put("id_usuario", dono);
            d.insere("prospectos", p);
        } else {
            List<JSONObject> l = d.filtra("prospectos", o -> o.optInt("id_pessoa") == id && o.optInt("id_usuario") == dono);
            if (l.isEmpty()) {
                return Servidor.erro(1, "Prospecto não encontrado.");
            }
            p = l.get(0);
        }
        synchronized (d) {
            p.put("cpf_cnpj", doc).put("razao_social", req.get("p_nome_razao_social").trim()).put("fantasia", req.get("p_apelido", ""))
                    .put("telefone", req.get("p_telefone", "")).put("email", req.get("p_email", "")).put("instagram", req.get("p_instagram", ""))
                    .put("cep", req.get("p_cep", "")).put("id_cidade", idCidade).put("endereco", req.get("p_endereco", ""))
                    .put("bairro", req.get("p_bairro", "")).put("numero", req.get("p_numero", "")).put("complemento", req.get("p_complemento", ""));
        }
        return Servidor.ok("mensagem", "Prospecto salvo.", "id_pessoa", p.getInt("id_pessoa"));
    }

    // ---------------------------------------------------------------- agenda

    private static final String ISO = "yyyy-MM-dd HH:mm:ss";

    private static Date data(String texto, String formato) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(formato, new Locale("pt", "BR"));
            f.setLenient(false);
            return f.parse(texto);
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject eventoJson(Dados d, JSONObject e) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id_evento", e.getInt("id_evento"));
        o.put("id_pessoa", e.getInt("id_pessoa"));
        o.put("data_evento", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ROOT).format(data(e.getString("data_evento"), ISO)));
        o.put("descricao", e.optString("descricao"));
        o.put("status", e.getString("status"));
        o.put("tipo", e.optString("tipo", "N"));
        JSONObject c = empresa(d, e.getInt("id_pessoa"));
        if (c != null) {
            o.put("razao_social", c.getString("razao_social")).put("fantasia", c.optString("nome_fantasia", c.optString("fantasia")))
                    .put("cnpj", c.optString("cnpj", c.optString("cpf_cnpj")));
        }
        if (e.has("planejamento_venda")) {
            o.put("planejamento_venda", e.getJSONObject("planejamento_venda"));
        }
        return o;
    }

    /** Any company by id: a store, a client or a prospect. */
    static JSONObject empresa(Dados d, int id) {
        JSONObject c = d.porId("pessoas", "id_pessoa", id);
        if (c == null) {
            c = d.porId("clientes", "id_pessoa", id);
        }
        return c != null ? c : d.porId("prospectos", "id_pessoa", id);
    }

    /** ws_eventos: the user's events of the day, week or month of p_data; ws_eventos_pessoa: one client's events since p_data. */
    private static Object eventos(Dados d, Requisicao req, boolean daPessoa) throws Exception {
        JSONObject u = req.usuario(d);
        if (u == null) {
            return Servidor.erro(1, "Usuário não encontrado.");
        }
        Date ref = data(req.get("p_data", ""), "dd/MM/yyyy HH:mm:ss");
        if (ref == null) {
            return Servidor.erro(1, "Data inválida.");
        }
        Calendar ini = Calendar.getInstance();
        ini.setTime(ref);
        ini.set(Calendar.HOUR_OF_DAY, 0);
        ini.set(Calendar.MINUTE, 0);
        ini.set(Calendar.SECOND, 0);
        ini.set(Calendar.MILLISECOND, 0);
        Calendar fim = (Calendar) ini.clone();
        int periodo = req.inteiro("p_periodo", 0);
        if (daPessoa) {
            fim.add(Calendar.YEAR, 100);
        } else if (periodo == 1) {
            ini.set(Calendar.DAY_OF_WEEK, ini.getFirstDayOfWeek());
            fim = (Calendar) ini.clone();
            fim.add(Calendar.DAY_OF_MONTH, 7);
        } else if (periodo == 2) {
            ini.set(Calendar.DAY_OF_MONTH, 1);
            fim = (Calendar) ini.clone();
            fim.add(Calendar.MONTH, 1);
        } else {
            fim.add(Calendar.DAY_OF_MONTH, 1);
        }
        int idPessoa = req.inteiro("p_id_pessoa", -1);
        int eu = u.getInt("id_usuario");
        final Date de = ini.getTime(), ate = fim.getTime();
        List<JSONObject> l = d.filtra("eventos", e -> {
            Date dt = data(e.optString("data_evento"), ISO);
            return e.optInt("id_usuario") == eu && !"E".equals(e.optString("status"))
                    && (!daPessoa || e.optInt("id_pessoa") == idPessoa) && dt != null && !dt.before(de) && dt.before(ate);
        });
        l.sort(Comparator.comparing(e -> e.optString("data_evento")));
        JSONArray a = new JSONArray();
        for (JSONObject e : l) {
            a.put(eventoJson(d, e));
        }
        return Servidor.ok("eventos", a);
    }

    private static Object enviaEvento(Dados d, Requisicao req) throws Exception {
        JSONObject u = req.usuario(d);
        if (u == null) {
            return Servidor.erro(1, "Usuário não encontrado.");
        }
        JSONObject j = new JSONObject(req.get("p_json_evento", "{}"));
        int id = Integer.parseInt(j.optString("id_evento", "-1"));
        String status = j.optString("status", "P");
        JSONObject e = null;
        if (id != -1) {
            e = d.porId("eventos", "id_evento", id);
            if (e == null || e.getInt("id_usuario") != u.getInt("id_usuario")) {
                return Servidor.erro(1, "Evento não encontrado.");
            }
            if ("E".equals(status)) {
                synchronized (d) {
                    e.put("status", "E");
                }
                return Servidor.ok("mensagem", "Evento excluído.");
            }
            if (!"P".equals(e.getString("status")) || !"N".equals(e.optString("tipo", "N"))) {
                return Servidor.erro(1, "Este evento não pode mais ser alterado.");
            }
        }
        int idPessoa = j.optString("id_pessoa").matches("\\d+") ? Integer.parseInt(j.getString("id_pessoa")) : -1;
        if (empresa(d, idPessoa) == null) {
            return Servidor.erro(1, "Selecione um cliente.");
        }
        Date quando = data(j.optString("data_evento"), "dd/MM/yyyy HH:mm");
        if (quando == null) {
            return Servidor.erro(1, "Data do evento inválida.");
        }
        if (j.optString("descricao").trim().isEmpty()) {
            return Servidor.erro(1, "Informe a descrição do evento.");
        }
        synchronized (d) {
            if (e == null) {
                e = new JSONObject().put("id_evento", d.proximoId("eventos", "id_evento")).put("id_usuario", u.getInt("id_usuario"))
                        .put("status", "P").put("tipo", "N");
                d.insere("eventos", e);
            }
            e.put("id_pessoa", idPessoa).put("data_evento", new SimpleDateFormat(ISO, Locale.ROOT).format(quando))
                    .put("descricao", j.getString("descricao").trim());
        }
        return Servidor.ok("mensagem", "Evento salvo.");
    }

    // ---------------------------------------------------------------- rewards

    private static int pontos(Dados d, int idUsuario) {
        JSONObject p = d.porId("pontos_usuarios", "id_usuario", idUsuario);
        return p == null ? 0 : p.optInt("pontos");
    }

    private static Object premios(Dados d, Requisicao req) throws Exception {
        JSONObject u = req.usuario(d);
        if (u == null) {
            return Servidor.erro(1, "Usuário não encontrado.");
        }
        JSONArray a = new JSONArray();
        for (JSONObject p : d.filtra("premios", o -> true)) {
            a.put(new JSONObject(p.toString()).put("link_imagem", "&p_tbl=premios&p_campo=id_premio&p_valor=" + p.getInt("id_premio")));
        }
        return Servidor.ok("premios", a, "usuario", new JSONObject().put("id_usuario", u.getInt("id_usuario"))
                .put("nome", u.getString("nome")).put("pontos", pontos(d, u.getInt("id_usuario"))));
    }

    private static Object solicitaPremio(Dados d, Requisicao req) throws Exception {
        JSONObject u = req.usuario(d);
        if (u == null) {
            return Servidor.erro(1, "Usuário não encontrado.");
        }
        synchronized (d) {
            JSONObject p = d.porId("premios", "id_premio", req.inteiro("p_id_premio", -1));
            if (p == null) {
                return Servidor.erro(1, "Prêmio não encontrado.");
            }
            String tamanho = req.get("p_tamanho", "").trim();
            if ("1".equals(p.getString("informa_tamanho")) && tamanho.isEmpty()) {
                return Servidor.erro(1, "Informe o tamanho.");
            }
            if (p.getInt("quantidade") < 1) {
                return Servidor.erro(1, "Prêmio esgotado.");
            }
            int saldo = pontos(d, u.getInt("id_usuario"));
            if (saldo < p.getInt("pontos")) {
                return Servidor.erro(1, "Você não tem pontos suficientes para este prêmio.");
            }
            JSONObject conta = d.porId("pontos_usuarios", "id_usuario", u.getInt("id_usuario"));
            conta.put("pontos", saldo - p.getInt("pontos"));
            p.put("quantidade", p.getInt("quantidade") - 1);
            d.insere("premios_solicitados", new JSONObject().put("id_usuario", u.getInt("id_usuario"))
                    .put("id_premio", p.getInt("id_premio")).put("tamanho", tamanho));
            return Servidor.ok("mensagem", "Solicitação de " + p.getString("nome") + " enviada! Você receberá o prêmio em breve.");
        }
    }

    // ---------------------------------------------------------------- conversations

    private static JSONObject pessoaChat(Dados d, int id) throws Exception {
        JSONObject u = d.porId("usuarios", "id_usuario", id);
        return new JSONObject().put("id_usuario", id).put("nome", u == null ? "" : u.getString("nome"))
                .put("login", u == null ? "" : u.getString("login")).put("departamento", u == null ? "" : u.optString("departamento", ""));
    }

    /** The user's conversations: the last message with each other user, newest first, with the unread count. */
    private static Object conversas(Dados d, Requisicao req) throws Exception {
        JSONObject u = req.usuario(d);
        if (u == null) {
            return Servidor.erro(1, "Usuário não encontrado.");
        }
        int eu = u.getInt("id_usuario");
        Map<Integer, JSONObject> ultima = new LinkedHashMap<>();
        Map<Integer, Integer> naoLidas = new LinkedHashMap<>();
        List<JSONObject> msgs = d.filtra("conversas", m -> m.optInt("id_remetente") == eu || m.optInt("id_destinatario") == eu);
        msgs.sort(Comparator.comparing(m -> m.optString("data_insercao")));
        for (JSONObject m : msgs) {
            int outro = m.getInt("id_remetente") == eu ? m.getInt("id_destinatario") : m.getInt("id_remetente");
            ultima.put(outro, m);
            naoLidas.putIfAbsent(outro, 0);
            if (m.getInt("id_destinatario") == eu && m.optString("data_leitura").isEmpty()) {
                naoLidas.put(outro, naoLidas.get(outro) + 1);
            }
        }
        List<Integer> ordem = new ArrayList<>(ultima.keySet());
        ordem.sort(Comparator.comparing((Integer o) -> ultima.get(o).optString("data_insercao")).reversed());
        JSONArray a = new JSONArray();
        for (int outro : ordem) {
            JSONObject m = ultima.get(outro);
            JSONObject o = new JSONObject().put("id_mensagem", m.getInt("id_mensagem"))
                    .put("remetente", pessoaChat(d, m.getInt("id_remetente"))).put("destinatario", pessoaChat(d, m.getInt("id_destinatario")))
                    .put("mensagem", m.getString("mensagem")).put("data_insercao", m.getString("data_insercao"))
                    .put("data_leitura", m.optString("data_leitura")).put("qtd_mensagens", naoLidas.get(outro));
            JSONObject ou = d.porId("usuarios", "id_usuario", outro);
            if (ou != null && "1".equals(ou.optString("online"))) {
                o.put("online", "1");
            }
            a.put(o);
        }
        return Servidor.ok("mensagens", a);
    }

    private static String displayImg(String tabela, String campo, int valor) {
        return "http://lojistas.example:8080/WSLojistas/Service.asmx/display_img?p_chave=" + Servidor.CHAVE
                + "&p_tbl=" + tabela + "&p_campo=" + campo + "&p_valor=" + valor;
    }
}
