/*
 * STAND-IN (part of the web-service replacement, see Servidor): dashboard, sales reports, goals and receivables.
 * Every figure is computed from the seed orders (vendas_pedidos), goals (vendas_metas) and títulos (vendas_titulos)
 * of the representatives the logged-in user sees (his own as a representative, all of them for a manager), for the
 * period asked. Seed dates are given as days before the server starts (dias_emissao, dias_previsao, dias_vencimento),
 * so the current month always has data; registra() turns them into dates. Clients without sales are counted from the
 * user's clients as ws_clientes lists them (see EndpointsClientes).
 */
package stubws;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Registers sales, goal and receivables handlers on a Servidor over the orders, goals, títulos and
 * clients held in the shared Dados. registra first rewrites each order's emission and forecast
 * dates and each título's due date relative to today, so it must run before any handler reads
 * them, and those dates stay as computed for the life of the server. Most handlers are wrapped by
 * reps(), which resolves the representatives the logged-in user sees and refuses the call when
 * there is no user or no representative. Figures come from pedidos(), filtered by representative,
 * date range and extra predicates, with quantities counted as pairs summed from order items.
 * metaMes() sums monthly goals, which metas() and ranking() prorate by day when a period covers
 * only part of a month. Money and percentages go out as two-decimal strings through dec().
 */
final class EndpointsVendas {

    private static final DateTimeFormatter BR = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final String[] MESES = {"Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho", "Julho", "Agosto",
            "Setembro", "Outubro", "Novembro", "Dezembro"};
    /** Days without buying that open each group of ws_clientes_sem_vendas, and overdue days of ws_inadinplentes. */
    private static final int[] SEM_VENDA = {30, 60, 90, 120, 181};
    private static final int[] ATRASO = {1, 16, 31, 61, 91};
    private static final int POR_PAGINA = 10;
    private static final String IMAGEM = "http://lojistas.example:8080/WSLojistas/display_img?p_tbl=produtos&p_campo=referencia&p_valor=";

    private EndpointsVendas() {
    }

    /** A handler that needs the representatives the logged-in user sees. */
    private interface ComReps {
        Object trata(Requisicao req, List<Integer> reps) throws Exception;
    }

    static void registra(Servidor s) {
        Dados d = s.dados;
        LocalDate hoje = LocalDate.now();
        try {
            for (JSONObject p : d.filtra("vendas_pedidos", o -> true)) {
                p.put("data_emissao", hoje.minusDays(p.optInt("dias_emissao")).toString());
                p.put("data_previsao", hoje.minusDays(p.optInt("dias_previsao")).toString());
            }
            for (JSONObject t : d.filtra("vendas_titulos", o -> true)) {
                t.put("vencimento", hoje.plusDays(t.optInt("dias_vencimento")).toString());
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException("bad seed data", e);
        }

        reps(s, d, "vendas_gerais", (req, reps) -> {
            List<JSONObject> l = pedidos(d, reps, data(req.get("p_periodo_min"), hoje), data(req.get("p_periodo_max"), hoje), false, null);
            int pares = 0;
            double prazo = 0;
            double bruto = 0;
            double liquido = 0;
            for (JSONObject p : l) {
                pares += pares(p);
                prazo += p.optInt("prazo_medio");
                bruto += p.optDouble("valor_bruto");
                liquido += p.optDouble("valor_liquido");
            }
            return Servidor.ok("registro", new JSONObject().put("qtd_pedidos", l.size()).put("qtd_total", pares)
                    .put("prazo_medio", Math.round(prazo / Math.max(1, l.size()))).put("preco_medio_bruto", dec(bruto / Math.max(1, pares)))
                    .put("preco_medio_liquido", dec(liquido / Math.max(1, pares))));
        });
        reps(s, d, "metas_definidas_realizadas", (req, reps) -> Servidor.ok("registro",
                metas(d, reps, data(req.get("p_periodo_min"), hoje), data(req.get("p_periodo_max"), hoje), false, 0)));
        reps(s, d, "metas_definidas_realizadas_pe", (req, reps) -> Servidor.ok("registro",
                metas(d, reps, data(req.get("p_periodo_min"), hoje), data(req.get("p_periodo_max"), hoje), true, 0)));
        reps(s, d, "clientes_atendidos", (req, reps) -> porMes(d, reps, req, "qtd_clientes", p -> p.optInt("id_cliente")));
        reps(s, d, "cidades_atendidas", (req, reps) -> porMes(d, reps, req, "qtd_cidades", p -> cliente(d, p).optString("cidade")));
        reps(s, d, "novos_clientes", (req, reps) -> {
            // a client is new in the month of his first order
            Map<Integer, LocalDate> primeira = new HashMap<>();
            for (JSONObject p : pedidos(d, reps, LocalDate.MIN, LocalDate.MAX, false, null)) {
                primeira.merge(p.optInt("id_cliente"), emissao(p), (a, b) -> a.isBefore(b) ? a : b);
            }
            int ano = req.inteiro("p_ano", hoje.getYear());
            int[] qtd = new int[12];
            primeira.values().stream().filter(x -> x.getYear() == ano).forEach(x -> qtd[x.getMonthValue() - 1]++);
            JSONArray a = new JSONArray();
            for (int m = 0; m < 12; m++) {
                a.put(new JSONObject().put("mes", m + 1).put("qtd_clientes", qtd[m]));
            }
            return Servidor.ok("registros", a);
        });
        reps(s, d, "maiores_clientes", (req, reps) -> {
            Map<Integer, Integer> total = new HashMap<>();
            for (JSONObject p : pedidos(d, reps, data(req.get("p_periodo_min"), hoje), data(req.get("p_periodo_max"), hoje), false, null)) {
                total.merge(p.optInt("id_cliente"), pares(p), Integer::sum);
            }
            JSONArray a = new JSONArray();
            List<Map.Entry<Integer, Integer>> l = new ArrayList<>(total.entrySet());
            l.sort((x, y) -> y.getValue() - x.getValue());
            for (Map.Entry<Integer, Integer> e : l.subList(0, Math.min(10, l.size()))) {
                JSONObject c = d.porId("vendas_clientes", "id_pessoa", e.getKey());
                a.put(new JSONObject().put("codigo_erp", c.optInt("codigo_erp")).put("nome_fantasia", c.optString("nome_fantasia"))
                        .put("razao_social", c.optString("razao_social")).put("qtd_total", e.getValue()));
            }
            return Servidor.ok("registros", a);
        });
        reps(s, d, "vendas_por_sub_regioes", (req, reps) -> subregioes(d, req, reps));
        reps(s, d, "linhas_mais_vendidas", (req, reps) -> maisVendidas(d, req, reps, "linha"));
        reps(s, d, "referencias_mais_vendidas", (req, reps) -> maisVendidas(d, req, reps, "referencia"));
        reps(s, d, "venda_diaria", (req, reps) -> {
            YearMonth mes = YearMonth.of(req.inteiro("p_ano", hoje.getYear()), req.inteiro("p_mes", hoje.getMonthValue()));
            List<JSONObject> l = pedidos(d, reps, mes.atDay(1), mes.atEndOfMonth(), false, null);
            int uteis = diasUteis(mes.atDay(1), mes.atEndOfMonth());
            double meta = metaMes(d, reps, mes.getMonthValue(), false) / (double) uteis;
            double metaPe = metaMes(d, reps, mes.getMonthValue(), true) / (double) uteis;
            JSONArray a = new JSONArray();
            for (int dia = 1; dia <= mes.lengthOfMonth(); dia++) {
                LocalDate data = mes.atDay(dia);
                int qtd = 0;
                int pe = 0;
                Set<Integer> clientes = new HashSet<>();
                for (JSONObject p : l) {
                    if (emissao(p).equals(data)) {
                        qtd += pares(p);
                        pe += p.optBoolean("pronta_entrega") ? pares(p) : 0;
                        clientes.add(p.optInt("id_cliente"));
                    }
                }
                boolean util = util(data);
                a.put(new JSONObject().put("dia", dia).put("qtd", qtd).put("qtd_cliente", clientes.size()).put("pe", pe)
                        .put("meta", util ? dec(meta) : "0").put("meta_pe", util ? dec(metaPe) : "0"));
            }
            return Servidor.ok("registros", a);
        });
        reps(s, d, "venda_anual", (req, reps) -> Servidor.ok("registros",
                anual(d, reps, req.inteiro("p_ano", hoje.getYear()), "2".equals(req.get("p_modo")), true)));
        reps(s, d, "comparativo_anual", (req, reps) -> {
            boolean prev = "2".equals(req.get("p_modo"));
            return Servidor.ok("registros_azul", anual(d, reps, req.inteiro("p_ano_azul", hoje.getYear()), prev, false),
                    "registros_vermelho", anual(d, reps, req.inteiro("p_ano_vermelho", hoje.getYear() - 1), prev, false));
        });
        reps(s, d, "minhas_vendas", (req, reps) -> {
            // the last twelve months, the current one first
            JSONArray a = new JSONArray();
            for (int i = 0; i < 12; i++) {
                YearMonth m = YearMonth.from(hoje).minusMonths(i);
                int vendida = 0;
                for (JSONObject p : pedidos(d, reps, m.atDay(1), m.atEndOfMonth(), false, null)) {
                    vendida += pares(p);
                }
                a.put(new JSONObject().put("periodo", MESES[m.getMonthValue() - 1] + "/" + m.getYear())
                        .put("qtd_meta", metaMes(d, reps, m.getMonthValue(), false)).put("qtd_vendida", vendida));
            }
            return Servidor.ok("dados", a);
        });
        s.registra("busca_ranking", req -> ranking(d, req, hoje));
        reps(s, d, "busca_metas_estatisticas", (req, reps) -> {
            JSONArray representadas = representadas(d, reps, "id");
            int id = req.inteiro("p_id_representada", 0);
            if (id == 0 && representadas.length() > 0) {
                id = representadas.optJSONObject(0).optInt("id");
            }
            return Servidor.ok("dados", metas(d, reps, data(req.get("p_data_inicio"), hoje), data(req.get("p_data_fim"), hoje), false, id),
                    "representadas", representadas);
        });
        reps(s, d, "representadas_usuario", (req, reps) -> Servidor.ok("representadas", representadas(d, reps, "codigo")));
        s.registra("display_imagem_rep", req -> new Servidor.Arquivo(Dados.arquivo("imagem.png"), "image/png"));
        reps(s, d, "representante_prepostos", (req, reps) -> {
            JSONArray a = new JSONArray();
            for (JSONObject p : d.filtra("vendas_prepostos", o -> reps.contains(o.optInt("id_representante")))) {
                a.put(new JSONObject().put("codigo", p.optInt("codigo")).put("razao_social", p.optString("razao_social")).put("tipo", p.optString("tipo")));
            }
            return Servidor.ok("prepostos", a);
        });
        s.registra("clientes_basico", req -> {
            JSONArray a = new JSONArray();
            for (JSONObject c : carteira(d, req)) {
                a.put(new JSONObject().put("id_pessoa", c.optInt("id_pessoa")).put("id_pessoa_origem", Integer.toString(c.optInt("codigo_erp")))
                        .put("razao_social", c.optString("razao_social")).put("cnpj", c.optString("cnpj"))
                        .put("nome_fantasia", c.optString("nome_fantasia")).put("descricao_cidade", c.optString("cidade") + "/" + c.optString("uf")));
            }
            return req.usuario(d) == null ? Servidor.erro(1, "Usuário não encontrado.") : Servidor.ok("lojas", a);
        });
        s.registra("grupos_clientes_basico", req -> {
            Set<Integer> redes = new HashSet<>();
            carteira(d, req).forEach(c -> redes.add(c.optInt("id_rede")));
            JSONArray a = new JSONArray();
            for (JSONObject r : d.filtra("vendas_redes", o -> redes.contains(o.optInt("codigo")))) {
                a.put(new JSONObject().put("codigo", r.optInt("codigo")).put("nome", r.optString("nome")));
            }
            return req.usuario(d) == null ? Servidor.erro(1, "Usuário não encontrado.") : Servidor.ok("grupos", a);
        });
        reps(s, d, "posicao_pedidos", (req, reps) -> {
            String numero = req.get("p_numero_pedido", "").trim();
            List<JSONObject> l = filtrados(d, req, reps, p -> p.optString("numero_pedido").contains(numero));
            l.sort(Comparator.comparing((JSONObject p) -> p.optString("data_emissao")).reversed()
                    .thenComparing(p -> -p.optInt("id_pedido")));
            JSONArray a = new JSONArray();
            for (JSONObject p : pagina(l, req.inteiro("p_page", 1), POR_PAGINA)) {
                JSONObject c = cliente(d, p);
                JSONObject r = d.porId("vendas_representantes", "id_representante", p.optInt("id_representante"));
                LocalDate atualizacao = emissao(p).plusDays(Math.max(0, Math.min(p.optInt("dias_emissao"), 3)));
                a.put(new JSONObject().put("id_cliente", c.optInt("id_pessoa")).put("cnpj", c.optString("cnpj"))
                        .put("nome_cliente", c.optString("razao_social")).put("id_pedido", p.optInt("id_pedido"))
                        .put("numero_pedido", p.optString("numero_pedido")).put("quantidade", pares(p))
                        .put("valor", p.optDouble("valor_liquido")).put("data_emissao", emissao(p).format(BR) + " 09:00:00")
                        .put("data_previsao", previsao(p).format(BR) + " 00:00:00").put("data_atualizacao", atualizacao.format(BR) + " 18:30:00")
                        .put("fase_pedido", p.optString("fase")).put("id_representante", r.optInt("id_representante"))
                        .put("nome_rep", r.optString("nome")).put("fantasia_rep", r.optString("nome")));
            }
            return Servidor.ok("pedidos", a);
        });
        reps(s, d, "clientes_sem_vendas", (req, reps) -> {
            // a group counts the clients its list shows: ws_clientes from its days up to the next group's
            int[] qtd = new int[SEM_VENDA.length];
            for (JSONObject c : EndpointsClientes.clientesDoUsuario(d, req.usuario(d))) {
                int dias = EndpointsClientes.dias(d, c);
                for (int i = 0; i < SEM_VENDA.length; i++) {
                    qtd[i] += dias >= SEM_VENDA[i] && (i + 1 == SEM_VENDA.length || dias <= SEM_VENDA[i + 1]) ? 1 : 0;
                }
            }
            JSONArray a = new JSONArray();
            for (int i = 0; i < SEM_VENDA.length; i++) {
                a.put(new JSONObject().put("periodo", SEM_VENDA[i]).put("qtd_clientes", qtd[i]));
            }
            return Servidor.ok("registros", a);
        });
        s.registra("lojas_usuario", req -> {
            JSONObject u = req.usuario(d);
            if (u == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            JSONArray a = new JSONArray();
            for (JSONObject p : lojas(d, u)) {
                a.put(new JSONObject().put("id_loja", p.optInt("id_pessoa")).put("razao_social", p.optString("razao_social"))
                        .put("cnpj", p.optString("cnpj")).put("nome_fantasia", p.optString("nome_fantasia")));
            }
            return Servidor.ok("lojas", a);
        });
        s.registra("titulos", req -> {
            JSONObject u = req.usuario(d);
            if (u == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            Set<Integer> lojas = new HashSet<>();
            lojas(d, u).forEach(p -> lojas.add(p.optInt("id_pessoa")));
            Set<Integer> pedidas = ids(req.get("p_empresas"));
            if (!pedidas.isEmpty()) {
                lojas.retainAll(pedidas);
            }
            // p_periodo: títulos due from that day on ("" = all)
            LocalDate desde = data(req.get("p_periodo"), LocalDate.MIN);
            JSONArray a = new JSONArray();
            for (JSONObject t : titulos(d, t -> lojas.contains(t.optInt("id_pessoa")) && !vencimento(t).isBefore(desde))) {
                a.put(titulo(d, t, hoje));
            }
            return Servidor.ok("titulos", a);
        });
        s.registra("titulos_atrasados", req -> {
            JSONObject u = req.usuario(d);
            if (u == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            Set<Integer> clientes = idsCarteira(d, req);
            String pessoa = req.get("p_id_pessoa", "");
            int min = req.inteiro("p_periodo_min", 0);
            int max = req.inteiro("p_periodo_max", 999999);
            JSONArray a = new JSONArray();
            for (JSONObject t : titulos(d, t -> clientes.contains(t.optInt("id_pessoa"))
                    && (pessoa.isEmpty() || pessoa.equals(Integer.toString(t.optInt("id_pessoa")))))) {
                long dias = ChronoUnit.DAYS.between(vencimento(t), hoje);
                if (dias >= Math.max(1, min) && dias < max) {
                    a.put(titulo(d, t, hoje));
                }
            }
            return Servidor.ok("titulos", a);
        });
        s.registra("inadinplentes", req -> {
            if (req.usuario(d) == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            Set<Integer> clientes = idsCarteira(d, req);
            List<Set<Integer>> devedores = new ArrayList<>();
            double[] valor = new double[ATRASO.length];
            for (int i = 0; i < ATRASO.length; i++) {
                devedores.add(new HashSet<>());
            }
            for (JSONObject t : titulos(d, t -> clientes.contains(t.optInt("id_pessoa")))) {
                long dias = ChronoUnit.DAYS.between(vencimento(t), hoje);
                for (int i = ATRASO.length - 1; i >= 0; i--) {
                    if (dias >= ATRASO[i]) {
                        devedores.get(i).add(t.optInt("id_pessoa"));
                        valor[i] += t.optDouble("valor");
                        break;
                    }
                }
            }
            JSONArray a = new JSONArray();
            for (int i = 0; i < ATRASO.length; i++) {
                a.put(new JSONObject().put("periodo", Integer.toString(ATRASO[i])).put("qtd_clientes", devedores.get(i).size())
                        .put("valor_total", dec(valor[i]).replace('.', ',')));
            }
            return Servidor.ok("registros", a);
        });
        s.registra("boleto_titulo", req -> {
            Set<Integer> clientes = idsCarteira(d, req);
            JSONObject t = d.porId("vendas_titulos", "codigo", req.inteiro("p_id_titulo", -1));
            if (req.usuario(d) == null || t == null || !clientes.contains(t.optInt("id_pessoa"))) {
                return new Servidor.Arquivo(null, "text/plain", 404, "Título não encontrado.");
            }
            return new Servidor.Arquivo(Dados.arquivo("boleto.pdf"), "application/pdf");
        });
    }

    /** Registers a handler that gets the user's representatives (refused when the user sees none). */
    private static void reps(Servidor s, Dados d, String nome, ComReps h) {
        s.registra(nome, req -> {
            List<Integer> reps = reps(d, req);
            if (reps == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            if (reps.isEmpty()) {
                return Servidor.erro(1, "Nenhum dado de vendas para o seu perfil.");
            }
            return h.trata(req, reps);
        });
    }

    /** The representatives whose sales the user sees: his own, or all of them for a manager; null when not logged in. */
    static List<Integer> reps(Dados d, Requisicao req) {
        JSONObject u = req.usuario(d);
        if (u == null) {
            return null;
        }
        boolean gerente = "ID_PERFIL_PADRAO_GERENTE".equals(u.optString("tag_perfil"));
        List<Integer> l = new ArrayList<>();
        for (JSONObject r : d.filtra("vendas_representantes", o -> gerente || o.optInt("id_usuario") == u.optInt("id_usuario"))) {
            l.add(r.optInt("id_representante"));
        }
        return l;
    }

    private static List<JSONObject> pedidos(Dados d, List<Integer> reps, LocalDate ini, LocalDate fim, boolean porPrevisao,
                                            Predicate<JSONObject> mais) {
        return d.filtra("vendas_pedidos", p -> {
            LocalDate data = porPrevisao ? previsao(p) : emissao(p);
            return reps.contains(p.optInt("id_representante")) && !data.isBefore(ini) && !data.isAfter(fim)
                    && (mais == null || mais.test(p));
        });
    }

    /** Orders of the filter sheets: tipo de data, period, representadas, prepostos, clients, store chains, autoria. */
    private static List<JSONObject> filtrados(Dados d, Requisicao req, List<Integer> reps, Predicate<JSONObject> mais) {
        Set<Integer> representadas = ids(req.get("p_representadas"));
        Set<Integer> prepostos = ids(req.get("p_prepostos"));
        Set<Integer> clientes = ids(req.get("p_clientes"));
        Set<Integer> redes = ids(req.get("p_rede_lojas"));
        boolean meus = "2".equals(req.get("p_geral"));
        return pedidos(d, reps, data(req.get("p_data_inicial"), LocalDate.MIN), data(req.get("p_data_final"), LocalDate.MAX),
                "2".equals(req.get("p_tipo_data")), p -> (representadas.isEmpty() || representadas.contains(p.optInt("id_representada")))
                        && (prepostos.isEmpty() ? !meus || p.optInt("id_preposto") == 0 : prepostos.contains(p.optInt("id_preposto")))
                        && (clientes.isEmpty() || clientes.contains(p.optInt("id_cliente")))
                        && (redes.isEmpty() || redes.contains(cliente(d, p).optInt("id_rede")))
                        && (mais == null || mais.test(p)));
    }

    private static JSONObject subregioes(Dados d, Requisicao req, List<Integer> reps) throws Exception {
        Map<String, int[]> soma = new LinkedHashMap<>();
        Map<String, Set<Integer>> clientes = new HashMap<>();
        int[] total = new int[3];
        Set<Integer> todos = new HashSet<>();
        for (JSONObject p : filtrados(d, req, reps, null)) {
            String nome = cliente(d, p).optString("subregiao");
            int[] s = soma.computeIfAbsent(nome, k -> new int[3]);
            s[0]++;
            s[1] += pares(p);
            clientes.computeIfAbsent(nome, k -> new HashSet<>()).add(p.optInt("id_cliente"));
            total[0]++;
            total[1] += pares(p);
            todos.add(p.optInt("id_cliente"));
        }
        total[2] = todos.size();
        soma.forEach((k, v) -> v[2] = clientes.get(k).size());
        String ordem = req.get("p_ordenacao", "");
        int campo = "VENDAS".equals(ordem) ? 0 : "CLIENTES".equals(ordem) ? 2 : 1;
        JSONArray a = new JSONArray();
        for (Map.Entry<String, int[]> e : ordena(soma, campo)) {
            int[] v = e.getValue();
            a.put(new JSONObject().put("nome", e.getKey()).put("qtd_vendas", v[0]).put("qtd_pares", v[1]).put("qtd_clientes", v[2])
                    .put("total_vendas", total[0]).put("total_pares", total[1]).put("total_clientes", total[2])
                    .put("volume_vendas", dec(100.0 * v[0] / total[0])).put("volume_pares", dec(100.0 * v[1] / total[1]))
                    .put("volume_clientes", dec(100.0 * v[2] / total[2])));
        }
        return Servidor.ok("registros", a);
    }

    /** Lines or references (campo) by pairs sold: 0 pares, 1 clientes, 2 representantes, 3 prepostos. */
    private static JSONObject maisVendidas(Dados d, Requisicao req, List<Integer> reps, String campo) throws Exception {
        Map<String, int[]> soma = new LinkedHashMap<>();
        Map<String, List<Set<Integer>>> conjuntos = new HashMap<>();
        Map<String, String> referencia = new HashMap<>();
        int total = 0;
        for (JSONObject p : filtrados(d, req, reps, null)) {
            JSONArray itens = p.optJSONArray("itens");
            for (int i = 0; i < itens.length(); i++) {
                JSONObject item = itens.optJSONObject(i);
                String nome = item.optString(campo);
                soma.computeIfAbsent(nome, k -> new int[4])[0] += item.optInt("qtd");
                referencia.putIfAbsent(nome, item.optString("referencia"));
                List<Set<Integer>> c = conjuntos.computeIfAbsent(nome, k -> List.of(new HashSet<>(), new HashSet<>(), new HashSet<>()));
                c.get(0).add(p.optInt("id_cliente"));
                c.get(1).add(p.optInt("id_representante"));
                if (p.optInt("id_preposto") != 0) {
                    c.get(2).add(p.optInt("id_preposto"));
                }
                total += item.optInt("qtd");
            }
        }
        soma.forEach((k, v) -> {
            for (int i = 0; i < 3; i++) {
                v[i + 1] = conjuntos.get(k).get(i).size();
            }
        });
        String ordem = req.get("p_ordenacao", "");
        int c = "CLIENTES".equals(ordem) ? 1 : "REPRESENTANTES".equals(ordem) ? 2 : "PREPOSTOS".equals(ordem) ? 3 : 0;
        List<Map.Entry<String, int[]>> l = ordena(soma, c);
        int limite = req.inteiro("p_limit", 0);
        l = limite > 0 ? l.subList(0, Math.min(limite, l.size())) : pagina(l, req.inteiro("p_page", 1), POR_PAGINA);
        JSONArray a = new JSONArray();
        for (Map.Entry<String, int[]> e : l) {
            int[] v = e.getValue();
            a.put(new JSONObject().put("url_imagem", IMAGEM + referencia.get(e.getKey())).put("foto", referencia.get(e.getKey()))
                    .put(campo, e.getKey()).put("qtd_pares", v[0]).put("qtd_clientes", v[1]).put("qtd_rep", v[2]).put("qtd_prep", v[3])
                    .put("perc", dec(100.0 * v[0] / total).replace('.', ',')));
        }
        return Servidor.ok("registros", a);
    }

    private static JSONObject porMes(Dados d, List<Integer> reps, Requisicao req, String chave,
                                     java.util.function.Function<JSONObject, Object> quem) throws Exception {
        int ano = req.inteiro("p_ano", LocalDate.now().getYear());
        JSONArray a = new JSONArray();
        for (int m = 1; m <= 12; m++) {
            YearMonth mes = YearMonth.of(ano, m);
            Set<Object> distintos = new HashSet<>();
            pedidos(d, reps, mes.atDay(1), mes.atEndOfMonth(), false, null).forEach(p -> distintos.add(quem.apply(p)));
            a.put(new JSONObject().put("mes", m).put(chave, distintos.size()));
        }
        return Servidor.ok("registros", a);
    }

    /** Twelve months of a year: pairs by emission or by forecast invoicing date, with the goal when asked. */
    private static JSONArray anual(Dados d, List<Integer> reps, int ano, boolean porPrevisao, boolean comMeta) throws Exception {
        JSONArray a = new JSONArray();
        for (int m = 1; m <= 12; m++) {
            YearMonth mes = YearMonth.of(ano, m);
            int qtd = 0;
            for (JSONObject p : pedidos(d, reps, mes.atDay(1), mes.atEndOfMonth(), porPrevisao, null)) {
                qtd += pares(p);
            }
            JSONObject o = new JSONObject().put("mes", Integer.toString(m)).put("qtd", qtd);
            if (comMeta) {
                o.put("meta", metaMes(d, reps, m, false));
            }
            a.put(o);
        }
        return a;
    }

    /** Goal against sales of a period (ws_metas_definidas_realizadas, its _pe form, ws_busca_metas_estatisticas). */
    private static JSONObject metas(Dados d, List<Integer> reps, LocalDate ini, LocalDate fim, boolean pe, int representada)
            throws Exception {
        List<JSONObject> l = pedidos(d, reps, ini, fim, false,
                p -> (!pe || p.optBoolean("pronta_entrega")) && (representada == 0 || p.optInt("id_representada") == representada));
        double meta = 0;
        for (YearMonth m = YearMonth.from(ini); !m.isAfter(YearMonth.from(fim)); m = m.plusMonths(1)) {
            LocalDate a = ini.isAfter(m.atDay(1)) ? ini : m.atDay(1);
            LocalDate b = fim.isBefore(m.atEndOfMonth()) ? fim : m.atEndOfMonth();
            meta += metaMes(d, reps, m.getMonthValue(), pe) * (ChronoUnit.DAYS.between(a, b) + 1) / (double) m.lengthOfMonth();
        }
        meta = Math.round(meta);
        int vendida = 0;
        double liquido = 0;
        for (JSONObject p : l) {
            vendida += pares(p);
            liquido += p.optDouble("valor_liquido");
        }
        LocalDate hoje = LocalDate.now();
        LocalDate ate = fim.isAfter(hoje) ? hoje : fim;
        int uteis = Math.max(1, diasUteis(ini, fim));
        int uteisPassados = Math.max(1, diasUteis(ini, ate));
        long corridos = Math.max(1, ChronoUnit.DAYS.between(ini, ate) + 1);
        double perc = meta == 0 ? 0 : 100.0 * vendida / meta;
        JSONObject r = d.porId("vendas_representantes", "id_representante", reps.get(0));
        return new JSONObject().put("nome_representante", reps.size() == 1 ? r.optString("nome") : "Equipe")
                .put("apelido_representante", reps.size() == 1 ? r.optString("nome").split(" ")[0] : "Equipe")
                .put("qtd_meta", dec(meta)).put("qtd_vendida", vendida).put("perc_meta_atingida", dec(perc))
                .put("perc_meta_conclusao", dec(Math.min(100, perc))).put("qtd_meta_dia_util", dec(meta / uteis))
                .put("qtd_meta_dia_corrido", dec(meta / (ChronoUnit.DAYS.between(ini, fim) + 1)))
                .put("qtd_vendida_dia_util", dec(vendida / (double) uteisPassados)).put("qtd_vendida_dia_corrido", dec(vendida / (double) corridos))
                .put("qtddiasuteis", uteis).put("qtddiascorrido", corridos).put("valor_total_liquido", dec(liquido))
                .put("valor_total_bruto", dec(liquido / 0.92)).put("valor_medio_liquido", dec(vendida == 0 ? 0 : liquido / vendida))
                .put("valor_medio_bruto", dec(vendida == 0 ? 0 : liquido / 0.92 / vendida))
                .put("valor_comissao_realiz_liq", dec(liquido * 0.05)).put("valor_comissao_realiz_fat", dec(liquido * 0.05));
    }

    /** The sales ranking of a representada's representatives: % of the period's goal sold (emission or forecast). */
    private static JSONObject ranking(Dados d, Requisicao req, LocalDate hoje) throws Exception {
        List<Integer> meus = reps(d, req);
        JSONArray representadas = representadas(d, meus == null ? new ArrayList<>() : meus, "id");
        int id = req.inteiro("p_id_representada", 0);
        if (id == 0) {
            if (representadas.length() == 0) {
                return Servidor.erro(1, "Nenhuma representada para o ranking.");
            }
            id = representadas.optJSONObject(0).optInt("id");
        }
        JSONObject rda = d.porId("vendas_representadas", "codigo", id);
        if (rda == null) {
            return Servidor.erro(1, "Representada não encontrada.");
        }
        LocalDate ini = data(req.get("p_data_inicio"), hoje);
        LocalDate fim = data(req.get("p_data_fim"), hoje);
        boolean previsao = !"2".equals(req.get("p_tipo_meta"));
        int idRda = id;
        List<JSONObject> dados = new ArrayList<>();
        JSONArray participantes = rda.optJSONArray("representantes");
        for (int i = 0; i < participantes.length(); i++) {
            List<Integer> um = List.of(participantes.optInt(i));
            JSONObject rep = d.porId("vendas_representantes", "id_representante", um.get(0));
            double meta = 0;
            for (YearMonth m = YearMonth.from(ini); !m.isAfter(YearMonth.from(fim)); m = m.plusMonths(1)) {
                LocalDate a = ini.isAfter(m.atDay(1)) ? ini : m.atDay(1);
                LocalDate b = fim.isBefore(m.atEndOfMonth()) ? fim : m.atEndOfMonth();
                meta += metaMes(d, um, m.getMonthValue(), false) * (ChronoUnit.DAYS.between(a, b) + 1) / (double) m.lengthOfMonth();
            }
            int vendida = 0;
            for (JSONObject p : pedidos(d, um, ini, fim, previsao, p -> p.optInt("id_representada") == idRda)) {
                vendida += pares(p);
            }
            dados.add(new JSONObject().put("id", rep.optInt("id_representante")).put("nome", rep.optString("nome")).put("avatar", "")
                    .put("atual", meus != null && meus.size() == 1 && meus.get(0) == rep.optInt("id_representante") ? "1" : "0")
                    .put("perc", dec(meta == 0 ? 0 : 100.0 * vendida / meta)));
        }
        dados.sort((a, b) -> Double.compare(b.optDouble("perc"), a.optDouble("perc")));
        JSONObject resposta = Servidor.ok("dados", new JSONArray(dados), "representadas", representadas);
        if (!dados.isEmpty() && dados.get(0).optDouble("perc") >= 100) {
            resposta.put("venc", dados.get(0));
        }
        return resposta;
    }

    private static JSONArray representadas(Dados d, List<Integer> reps, String chaveId) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject r : d.filtra("vendas_representadas", o -> {
            JSONArray l = o.optJSONArray("representantes");
            for (int i = 0; i < l.length(); i++) {
                if (reps.contains(l.optInt(i))) {
                    return true;
                }
            }
            return false;
        })) {
            a.put(new JSONObject().put(chaveId, r.optInt("codigo")).put("nome", r.optString("nome")));
        }
        return a;
    }

    /** The user's stores (usuarios.lojas) with their data. */
    private static List<JSONObject> lojas(Dados d, JSONObject u) {
        Set<Integer> ids = new HashSet<>();
        JSONArray l = u.optJSONArray("lojas");
        for (int i = 0; l != null && i < l.length(); i++) {
            ids.add(l.optInt(i));
        }
        return d.filtra("vendas_clientes", c -> ids.contains(c.optInt("id_pessoa")));
    }

    /** The clients the user deals with: his stores, plus the clients of the representatives he sees. */
    private static List<JSONObject> carteira(Dados d, Requisicao req) {
        JSONObject u = req.usuario(d);
        if (u == null) {
            return new ArrayList<>();
        }
        List<Integer> reps = reps(d, req);
        Set<Integer> lojas = new HashSet<>();
        lojas(d, u).forEach(c -> lojas.add(c.optInt("id_pessoa")));
        return d.filtra("vendas_clientes", c -> lojas.contains(c.optInt("id_pessoa")) || reps.contains(c.optInt("id_representante")));
    }

    private static Set<Integer> idsCarteira(Dados d, Requisicao req) {
        Set<Integer> s = new HashSet<>();
        carteira(d, req).forEach(c -> s.add(c.optInt("id_pessoa")));
        return s;
    }

    private static List<JSONObject> titulos(Dados d, Predicate<JSONObject> filtro) {
        List<JSONObject> l = d.filtra("vendas_titulos", filtro);
        l.sort(Comparator.comparing(t -> t.optString("vencimento")));
        return l;
    }

    private static JSONObject titulo(Dados d, JSONObject t, LocalDate hoje) throws Exception {
        JSONObject c = d.porId("vendas_clientes", "id_pessoa", t.optInt("id_pessoa"));
        return new JSONObject().put("codigo", t.optInt("codigo")).put("cnpj", c.optString("cnpj")).put("cliente", c.optString("razao_social"))
                .put("valor", t.optDouble("valor")).put("titulo", t.optString("titulo")).put("vencimento", vencimento(t).format(BR))
                .put("dias", Math.max(0, ChronoUnit.DAYS.between(vencimento(t), hoje)));
    }

    private static int metaMes(Dados d, List<Integer> reps, int mes, boolean pe) {
        int soma = 0;
        for (JSONObject m : d.filtra("vendas_metas", o -> reps.contains(o.optInt("id_representante")))) {
            soma += m.optJSONArray(pe ? "metas_pe" : "metas").optInt(mes - 1);
        }
        return soma;
    }

    private static <K> List<Map.Entry<K, int[]>> ordena(Map<K, int[]> m, int campo) {
        List<Map.Entry<K, int[]>> l = new ArrayList<>(m.entrySet());
        l.sort((a, b) -> b.getValue()[campo] != a.getValue()[campo] ? b.getValue()[campo] - a.getValue()[campo]
                : b.getValue()[0] - a.getValue()[0]);
        return l;
    }

    private static <T> List<T> pagina(List<T> l, int pagina, int tamanho) {
        int ini = Math.max(0, (pagina - 1) * tamanho);
        return ini >= l.size() ? new ArrayList<>() : l.subList(ini, Math.min(l.size(), ini + tamanho));
    }

    private static int diasUteis(LocalDate ini, LocalDate fim) {
        int n = 0;
        for (LocalDate x = ini; !x.isAfter(fim); x = x.plusDays(1)) {
            n += util(x) ? 1 : 0;
        }
        return n;
    }

    private static boolean util(LocalDate x) {
        return x.getDayOfWeek() != DayOfWeek.SATURDAY && x.getDayOfWeek() != DayOfWeek.SUNDAY;
    }

    private static int pares(JSONObject p) {
        int n = 0;
        JSONArray itens = p.optJSONArray("itens");
        for (int i = 0; i < itens.length(); i++) {
            n += itens.optJSONObject(i).optInt("qtd");
        }
        return n;
    }

    private static JSONObject cliente(Dados d, JSONObject p) {
        return d.porId("vendas_clientes", "id_pessoa", p.optInt("id_cliente"));
    }

    private static LocalDate emissao(JSONObject p) {
        return LocalDate.parse(p.optString("data_emissao"));
    }

    private static LocalDate previsao(JSONObject p) {
        return LocalDate.parse(p.optString("data_previsao"));
    }

    private static LocalDate vencimento(JSONObject t) {
        return LocalDate.parse(t.optString("vencimento"));
    }

    /** A date sent as yyyy-MM-dd[ HH:mm:ss] or dd/MM/yyyy[ HH:mm:ss]; blank gives padrao. */
    static LocalDate data(String s, LocalDate padrao) {
        if (s == null || s.trim().isEmpty()) {
            return padrao;
        }
        String t = s.trim();
        return t.indexOf('/') > 0 ? LocalDate.parse(t.substring(0, 10), BR) : LocalDate.parse(t.substring(0, 10));
    }

    /** Comma-separated ids ("" = none). */
    private static Set<Integer> ids(String s) {
        Set<Integer> r = new HashSet<>();
        if (s != null) {
            for (String x : s.split(",")) {
                if (!x.trim().isEmpty()) {
                    r.add(Integer.parseInt(x.trim()));
                }
            }
        }
        return r;
    }

    private static String dec(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
