/*
 * STAND-IN (part of the web-service replacement, see Servidor): registration, profile, user management, company picker and chat.
 * New users land in the usuarios table pending ('P') until a store owner or the app admin approves them (update_usuario);
 * contact requests go to solicitacoes_contato; chat messages live in the conversas table (id_remetente, id_destinatario,
 * mensagem, data_insercao, data_leitura), the one the conversation list reads too.
 */
package stubws;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class EndpointsCadastro {

    /** Messages per page of ws_mensagens. */
    static final int MENSAGENS_POR_PAGINA = 20;

    private EndpointsCadastro() {
    }

    static void registra(Servidor s) {
        Dados d = s.dados;
        // --- registration (no session)
        s.registra("registra_cliente", req -> registraCliente(d, req.json()));
        s.registra("registra_vendedor", req -> registraVendedor(d, req.json()));
        s.registra("registra_representante", req -> registraRepresentante(d, req.json()));
        s.registra("solicita_contato", req -> {
            JSONObject j = req.json();
            String cnpj = digitos(j.optString("cnpj"));
            if (cnpj.length() != 14 || j.optString("nome").trim().isEmpty() || !j.optString("email").contains("@")) {
                return Servidor.erro(1, "Informe CNPJ, nome e e-mail válidos.");
            }
            if (!d.filtra("pessoas", p -> cnpj.equals(p.optString("cnpj"))).isEmpty()) {
                return Servidor.erro(1, "Esta loja já é nossa cliente. Peça acesso ao responsável da loja.");
            }
            d.insere("solicitacoes_contato", new JSONObject().put("id", d.proximoId("solicitacoes_contato", "id"))
                    .put("cnpj", cnpj).put("nome", j.optString("nome").trim()).put("telefone", digitos(j.optString("telefone")))
                    .put("email", j.optString("email").trim()).put("instagram", j.optString("instagram")).put("data", agora()));
            return Servidor.ok();
        });
        s.registra("preenche_dados", req -> preencheDados(d, req.json()));
        // --- user management (store owner of the same stores, or the app admin)
        s.registra("usuarios", req -> {
            JSONObject eu = req.usuario(d);
            if (eu == null || !gerente(eu)) {
                return Servidor.erro(1, "Você não tem permissão para gerenciar usuários.");
            }
            JSONArray a = new JSONArray();
            for (JSONObject u : d.filtra("usuarios", u -> u.optInt("id_usuario") != eu.optInt("id_usuario") && gerencia(eu, u))) {
                a.put(EndpointsUsuario.usuarioJson(d, u));
            }
            return Servidor.ok("usuarios", a);
        });
        s.registra("update_usuario", req -> {
            JSONObject eu = req.usuario(d);
            JSONObject j = req.json();
            JSONObject u = d.porId("usuarios", "id_usuario", j.optInt("id_usuario_alteracao", -1));
            String status = j.optString("status");
            if (eu == null || u == null || !gerente(eu) || !gerencia(eu, u)) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            if (!"A".equals(status) && !"I".equals(status)) {
                return Servidor.erro(1, "Situação inválida.");
            }
            u.put("status", status);
            return Servidor.ok();
        });
        s.registra("exclui_usuario", req -> {
            JSONObject eu = req.usuario(d);
            int alvo = req.inteiro("p_id_usuario_acao", -1);
            JSONObject u = d.porId("usuarios", "id_usuario", alvo);
            if (eu == null || u == null || !gerente(eu) || !gerencia(eu, u) || alvo == eu.optInt("id_usuario")) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            d.remove("usuarios", o -> o.optInt("id_usuario") == alvo);
            return Servidor.ok();
        });
        // --- profile
        s.registra("update_perfil", req -> updatePerfil(d, req));
        s.registra("update_senha_usuario", req -> {
            JSONObject quem = req.usuario(d);
            JSONObject j = req.json();
            JSONObject u = d.porId("usuarios", "id_usuario", Integer.parseInt(j.optString("id_usuario_alteracao", "-1")));
            if (quem == null || u == null || !podeEditar(quem, u)) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            if (!quem.optString("senha").equals(j.optString("senha"))) {
                return Servidor.erro(1, "A senha atual não confere.");
            }
            if (j.optString("nova_senha").length() < 6) {
                return Servidor.erro(1, "A nova senha deve ter ao menos 6 caracteres.");
            }
            u.put("senha", j.optString("nova_senha"));
            return Servidor.ok();
        });
        s.registra("upload_avatar_usuario", req -> {
            JSONObject u = alvoEditavel(d, req);
            byte[] arquivo = req.arquivos.get("p_arquivo");
            if (u == null || arquivo == null || arquivo.length == 0) {
                return Servidor.erro(1, u == null ? "Usuário não encontrado." : "Envie a imagem.");
            }
            d.enviados.put("usuarios/id_usuario/" + u.optInt("id_usuario"), arquivo);
            return Servidor.erro(0, "Foto atualizada.");
        });
        s.registra("remove_avatar_usuario", req -> {
            JSONObject u = alvoEditavel(d, req);
            if (u == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            d.enviados.remove("usuarios/id_usuario/" + u.optInt("id_usuario"));
            return Servidor.erro(0, "Foto removida.");
        });
        s.registra("upload_logo_pessoa", req -> {
            JSONObject u = req.usuario(d);
            int loja = req.inteiro("p_id_pessoa", -1);
            byte[] arquivo = req.arquivos.get("p_arquivo");
            if (u == null || !temLoja(u, loja)) {
                return Servidor.erro(1, "Loja não encontrada.");
            }
            if (arquivo == null || arquivo.length == 0) {
                return Servidor.erro(1, "Envie a imagem.");
            }
            d.enviados.put("pessoas/id_pessoa/" + loja, arquivo);
            return Servidor.erro(0, "Logo atualizado.");
        });
        s.registra("remove_logo_pessoa", req -> {
            JSONObject u = req.usuario(d);
            int loja = req.inteiro("p_id_pessoa", -1);
            if (u == null || !temLoja(u, loja)) {
                return Servidor.erro(1, "Loja não encontrada.");
            }
            d.enviados.remove("pessoas/id_pessoa/" + loja);
            return Servidor.erro(0, "Logo removido.");
        });
        s.registra("upload_logo_grupo", req -> {
            JSONObject u = req.usuario(d);
            byte[] arquivo = req.arquivos.get("p_arquivo");
            if (u == null || (u.optInt("id_perfil") != 1 && u.optInt("id_perfil") != 3)) {
                return Servidor.erro(1, "Só o lojista ou o financeiro troca o logo do grupo.");
            }
            if (arquivo == null || arquivo.length == 0) {
                return Servidor.erro(1, "Envie a imagem.");
            }
            d.enviados.put("grupos/id_rede_loja/" + u.optInt("id_pessoa"), arquivo);
            return Servidor.erro(0, "Logo do grupo atualizado.");
        });
        // --- admin acting as another user
        s.registra("novo_busca_usuarios_adm", req -> {
            JSONObject adm = req.usuario(d);
            if (adm == null || !admin(adm)) {
                return Servidor.erro(1, "Você não tem permissão para trocar de usuário.");
            }
            JSONArray a = new JSONArray();
            for (JSONObject u : d.filtra("usuarios", u -> "A".equals(u.optString("status")) && alcanca(adm, u))) {
                a.put(new JSONObject().put("id_usuario", u.optInt("id_usuario")).put("nome", u.optString("nome"))
                        .put("login", u.optString("login")).put("email", u.optString("email")).put("telefone", u.optString("telefone"))
                        .put("status", u.optString("status")).put("id_perfil", u.optInt("id_perfil")).put("desc_perfil", u.optString("desc_perfil")));
            }
            return Servidor.ok("usuarios", a);
        });
        s.registra("troca_usuario_adm", req -> {
            JSONObject adm = req.usuario(d);
            JSONObject alvo = d.porId("usuarios", "id_usuario", req.inteiro("p_id_usuario_tgt", -1));
            if (adm == null || !admin(adm)) {
                return Servidor.erro(1, "Você não tem permissão para trocar de usuário.");
            }
            if (alvo == null || !"A".equals(alvo.optString("status")) || !alcanca(adm, alvo)) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            return Servidor.erro(0, "Agora você está usando o app como " + alvo.optString("nome") + ".");
        });
        // --- PDFs the app downloads by URL (.../documentos/<nome>.pdf; a highlight's file, .../arquivos/<nome>.pdf)
        s.registra("documentos", req -> new Servidor.Arquivo(Dados.arquivo("documento.pdf"), "application/pdf"));
        s.registra("arquivos", s.endpoint("documentos"));
        // --- chat
        s.registra("mensagens", req -> mensagens(d, req));
        s.registra("envia_mensagem", req -> {
            JSONObject eu = req.usuario(d);
            JSONObject outro = d.porId("usuarios", "id_usuario", req.inteiro("p_id_usuario_destinatario", -1));
            String texto = req.get("p_mensagem", "").trim();
            if (eu == null || outro == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            if (texto.isEmpty()) {
                return Servidor.erro(1, "Escreva a mensagem.");
            }
            int id = d.proximoId("conversas", "id_mensagem");
            d.insere("conversas", new JSONObject().put("id_mensagem", id).put("id_remetente", eu.optInt("id_usuario"))
                    .put("id_destinatario", outro.optInt("id_usuario")).put("mensagem", texto)
                    .put("data_insercao", agora()).put("data_leitura", ""));
            return Servidor.ok("id_mensagem", id);
        });
        s.registra("le_mensagem", req -> {
            JSONObject eu = req.usuario(d);
            if (eu == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            Set<String> ids = new HashSet<>(Arrays.asList(req.get("p_mensagens", "").split(",")));
            for (JSONObject m : d.filtra("conversas", m -> m.optInt("id_destinatario") == eu.optInt("id_usuario")
                    && ids.contains(Integer.toString(m.optInt("id_mensagem"))) && m.optString("data_leitura").isEmpty())) {
                m.put("data_leitura", agora());
            }
            return Servidor.ok();
        });
    }

    // ---------------------------------------------------------------- registration

    private static JSONObject registraCliente(Dados d, JSONObject j) throws Exception {
        String erro = validaPessoaFisica(d, j, j.optString("email"));
        String cnpj = digitos(j.optString("cnpj"));
        if (erro == null && (cnpj.length() != 14 || j.optString("razao_social").trim().isEmpty())) {
            erro = "Informe a razão social e um CNPJ válido.";
        }
        if (erro == null && !d.filtra("pessoas", p -> cnpj.equals(p.optString("cnpj"))).isEmpty()) {
            erro = "Esta loja já está cadastrada. Peça acesso ao responsável da loja.";
        }
        if (erro != null) {
            return Servidor.erro(1, erro);
        }
        int idPessoa = Math.max(d.proximoId("pessoas", "id_pessoa"), 1001);
        d.insere("pessoas", new JSONObject().put("id_pessoa", idPessoa).put("razao_social", j.optString("razao_social").trim())
                .put("nome_fantasia", j.optString("razao_social").trim()).put("cnpj", cnpj).put("tipo", "C"));
        JSONObject u = novoUsuario(d, j, "L", 1, "Lojista", "ID_PERFIL_PADRAO_LOJISTA", idPessoa);
        u.put("is_lojista", 1).put("responsavel_loja", u.optString("nome"));
        d.insere("usuarios", u);
        return Servidor.ok();
    }

    private static JSONObject registraVendedor(Dados d, JSONObject j) throws Exception {
        String tag = j.optString("perfil");
        String[][] perfis = {{"ID_PERFIL_PADRAO_VENDEDOR", "V", "2", "Vendedor"}, {"ID_PERFIL_PADRAO_FINANCEIRO", "F", "3", "Financeiro"},
                {"ID_PERFIL_PADRAO_MARKETING", "S", "4", "Social media"}};
        String[] perfil = null;
        for (String[] p : perfis) {
            if (p[0].equals(tag)) {
                perfil = p;
            }
        }
        String erro = perfil == null ? "Perfil inválido." : validaPessoaFisica(d, j, j.optString("email"));
        String cnpj = digitos(j.optString("cnpj"));
        List<JSONObject> lojas = d.filtra("pessoas", p -> cnpj.equals(p.optString("cnpj")));
        if (erro == null && lojas.isEmpty()) {
            erro = "Não encontramos uma loja cliente com este CNPJ.";
        }
        if (erro != null) {
            return Servidor.erro(1, erro);
        }
        JSONObject u = novoUsuario(d, j, perfil[1], Integer.parseInt(perfil[2]), perfil[3], perfil[0], lojas.get(0).optInt("id_pessoa"));
        u.put("is_lojista", 1).put("responsavel_loja", j.optString("responsavel").trim());
        d.insere("usuarios", u);
        return Servidor.ok();
    }

    private static JSONObject registraRepresentante(Dados d, JSONObject j) throws Exception {
        String doc = digitos(j.optString("cpf_cnpj"));
        String erro = validaBasico(d, j, j.optString("login"));
        if (erro == null && doc.length() != 11 && doc.length() != 14) {
            erro = "CPF ou CNPJ inválido.";
        }
        if (erro != null) {
            return Servidor.erro(1, erro);
        }
        j.put("cpf", doc.length() == 11 ? doc : "");
        JSONObject u = novoUsuario(d, j, "R", 5, "Representante", "ID_PERFIL_PADRAO_REPRESENTANTE", 0);
        u.put("login", j.optString("login").trim()).put("is_rep", 1).put("cnpj", doc.length() == 14 ? doc : "");
        d.insere("usuarios", u);
        return Servidor.ok();
    }

    /** Completes the data of a logged-in user whose registration lacks fields (only blank fields change). */
    private static JSONObject preencheDados(Dados d, JSONObject j) throws Exception {
        JSONObject u = d.porId("usuarios", "id_usuario", j.optInt("id_usuario", -1));
        if (u == null || u.optInt("id_pessoa") != j.optInt("id_pessoa", -2)) {
            return Servidor.erro(1, "Usuário não encontrado.");
        }
        String email = j.optString("email").trim();
        if (!email.isEmpty() && !email.contains("@")) {
            return Servidor.erro(1, "E-mail inválido.");
        }
        if (!email.isEmpty() && !d.filtra("usuarios", o -> o != u && email.equalsIgnoreCase(o.optString("email"))).isEmpty()) {
            return Servidor.erro(1, "Este e-mail já está em uso.");
        }
        completa(u, "nome", j.optString("nome").trim());
        completa(u, "email", email);
        completa(u, "telefone", digitos(j.optString("telefone")));
        completa(u, "responsavel_loja", j.optString("responsavel").trim());
        completa(u, "data_nascimento", dataIso(j.optString("data_nascimento")));
        String cpf = digitos(j.optString("cpf"));
        String cnpj = digitos(j.optString("cnpj"));
        if (j.optInt("is_rep") == 1) {
            // a representative's one document comes in the cnpj slot
            completa(u, cnpj.length() == 11 ? "cpf" : "cnpj", cnpj);
        } else {
            completa(u, "cpf", cpf);
            JSONObject p = d.porId("pessoas", "id_pessoa", u.optInt("id_pessoa"));
            if (j.optInt("is_lojista") == 1 && p != null) {
                completa(p, "cnpj", cnpj);
                completa(p, "razao_social", j.optString("razao_social").trim());
            }
        }
        return Servidor.ok();
    }

    private static void completa(JSONObject o, String campo, String valor) throws Exception {
        if (!valor.isEmpty() && o.optString(campo, "").isEmpty()) {
            o.put(campo, valor);
        }
    }

    /** The checks every registration makes: name, e-mail, phone, password; login/e-mail not taken. */
    private static String validaBasico(Dados d, JSONObject j, String login) {
        String email = j.optString("email").trim();
        if (j.optString("nome").trim().isEmpty()) {
            return "Informe o nome.";
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return "E-mail inválido.";
        }
        if (digitos(j.optString("telefone")).length() < 10) {
            return "Telefone inválido.";
        }
        if (j.optString("senha").length() < 6) {
            return "A senha deve ter ao menos 6 caracteres.";
        }
        if (!d.filtra("usuarios", o -> email.equalsIgnoreCase(o.optString("email")) || login.trim().equalsIgnoreCase(o.optString("login"))).isEmpty()) {
            return "Este e-mail já está cadastrado.";
        }
        return null;
    }

    private static String validaPessoaFisica(Dados d, JSONObject j, String login) {
        String erro = validaBasico(d, j, login);
        if (erro == null && digitos(j.optString("cpf")).length() != 11) {
            erro = "CPF inválido.";
        }
        if (erro == null && dataIso(j.optString("data_nascimento")).isEmpty()) {
            erro = "Data de nascimento inválida.";
        }
        return erro;
    }

    private static JSONObject novoUsuario(Dados d, JSONObject j, String perfil, int idPerfil, String descPerfil, String tag, int idPessoa)
            throws Exception {
        JSONObject u = new JSONObject();
        u.put("id_usuario", d.proximoId("usuarios", "id_usuario"));
        u.put("login", j.optString("email").trim()).put("senha", j.optString("senha")).put("nome", j.optString("nome").trim());
        u.put("email", j.optString("email").trim()).put("telefone", digitos(j.optString("telefone")));
        u.put("perfil", perfil).put("status", "P").put("data_cadastro", agora()).put("id_perfil", idPerfil).put("desc_perfil", descPerfil);
        u.put("tag_perfil", tag).put("admin_app", "0").put("admin_rep", "0").put("id_pessoa", idPessoa);
        u.put("lojas", idPessoa > 0 ? new JSONArray().put(idPessoa) : new JSONArray());
        u.put("cpf", digitos(j.optString("cpf"))).put("data_nascimento", dataIso(j.optString("data_nascimento")));
        u.put("responsavel_loja", "").put("is_lojista", 0).put("is_rep", 0).put("is_perfil_exigente", 0).put("online", "0");
        return u;
    }

    // ---------------------------------------------------------------- profile

    private static JSONObject updatePerfil(Dados d, Requisicao req) throws Exception {
        JSONObject quem = req.usuario(d);
        JSONObject j = req.json();
        JSONObject u = d.porId("usuarios", "id_usuario", j.optInt("id_usuario_alteracao", -1));
        JSONObject adm = d.porId("usuarios", "id_usuario", req.inteiro("p_id_usuario_adm", -1));
        if (quem == null || u == null || !(podeEditar(quem, u) || (adm != null && admin(adm) && alcanca(adm, u)))) {
            return Servidor.erro(1, "Usuário não encontrado.");
        }
        String login = j.optString("login").trim();
        String email = j.optString("email").trim();
        if (login.isEmpty() || j.optString("nome").trim().isEmpty()) {
            return Servidor.erro(1, "Informe o usuário e o nome.");
        }
        if (!email.isEmpty() && !email.contains("@")) {
            return Servidor.erro(1, "E-mail inválido.");
        }
        if (!d.filtra("usuarios", o -> o != u && (login.equalsIgnoreCase(o.optString("login"))
                || (!email.isEmpty() && email.equalsIgnoreCase(o.optString("email"))))).isEmpty()) {
            return Servidor.erro(1, "Usuário ou e-mail já em uso por outra pessoa.");
        }
        u.put("login", login).put("nome", j.optString("nome").trim()).put("email", email)
                .put("telefone", digitos(j.optString("telefone"))).put("cpf", digitos(j.optString("cpf")));
        if ("A".equals(j.optString("status")) || "I".equals(j.optString("status"))) {
            u.put("status", j.optString("status"));
        }
        if (j.has("data_nascimento")) {
            u.put("data_nascimento", j.optString("data_nascimento"));
        }
        if (j.has("atributos")) {
            u.put("atributos", j.getJSONObject("atributos"));
        }
        return Servidor.ok();
    }

    /** The user named by p_id_usuario_alteracao, when p_id_usuario may edit them. */
    private static JSONObject alvoEditavel(Dados d, Requisicao req) {
        JSONObject quem = req.usuario(d);
        JSONObject u = d.porId("usuarios", "id_usuario", req.inteiro("p_id_usuario_alteracao", -1));
        return quem != null && u != null && podeEditar(quem, u) ? u : null;
    }

    // ---------------------------------------------------------------- who may do what

    /** A store owner (lojista profile) or the app admin manages users. */
    private static boolean gerente(JSONObject u) {
        return u.optInt("id_perfil") == 1 || "1".equals(u.optString("admin_app"));
    }

    /** Whether manager eu reaches user u: the app admin everyone, a store owner (or representative) the staff of his stores. */
    private static boolean gerencia(JSONObject eu, JSONObject u) {
        return "1".equals(eu.optString("admin_app")) || temLoja(eu, u.optInt("id_pessoa", -1));
    }

    private static boolean podeEditar(JSONObject quem, JSONObject u) {
        return quem.optInt("id_usuario") == u.optInt("id_usuario") || (gerente(quem) && gerencia(quem, u));
    }

    private static boolean admin(JSONObject u) {
        return "1".equals(u.optString("admin_app")) || "1".equals(u.optString("admin_rep"));
    }

    /** Users an admin may act as: himself (to come back), everyone for the app admin, his stores' users for a representative admin. */
    private static boolean alcanca(JSONObject adm, JSONObject u) {
        return adm.optInt("id_usuario") == u.optInt("id_usuario") || "1".equals(adm.optString("admin_app")) || gerencia(adm, u);
    }

    private static boolean temLoja(JSONObject u, int loja) {
        return EndpointsClientes.contem(u.optJSONArray("lojas"), loja);
    }

    // ---------------------------------------------------------------- chat

    private static JSONObject mensagens(Dados d, Requisicao req) throws Exception {
        JSONObject eu = req.usuario(d);
        JSONObject outro = d.porId("usuarios", "id_usuario", req.inteiro("p_id_usuario_destinatario", -1));
        if (eu == null || outro == null) {
            return Servidor.erro(1, "Usuário não encontrado.");
        }
        int a = eu.optInt("id_usuario");
        int b = outro.optInt("id_usuario");
        int ultima = req.inteiro("p_id_ultima_mensagem", -1);
        boolean asc = req.inteiro("p_asc", 1) == 1;
        List<JSONObject> l = new ArrayList<>(d.filtra("conversas", m ->
                (m.optInt("id_remetente") == a && m.optInt("id_destinatario") == b)
                        || (m.optInt("id_remetente") == b && m.optInt("id_destinatario") == a)));
        l.sort(Comparator.comparingInt(m -> m.optInt("id_mensagem")));
        List<JSONObject> pagina = new ArrayList<>();
        if (ultima == -1 || !asc) {
            // the newest page (first load), or the page older than the first one shown: newest first
            for (int i = l.size() - 1; i >= 0 && pagina.size() < MENSAGENS_POR_PAGINA; i--) {
                if (ultima == -1 || l.get(i).optInt("id_mensagem") < ultima) {
                    pagina.add(l.get(i));
                }
            }
        } else {
            // the messages after the last one shown: oldest first
            for (JSONObject m : l) {
                if (m.optInt("id_mensagem") > ultima) {
                    pagina.add(m);
                }
            }
        }
        JSONArray arr = new JSONArray();
        for (JSONObject m : pagina) {
            arr.put(new JSONObject().put("id_mensagem", m.optInt("id_mensagem"))
                    .put("remetente", quem(d, m.optInt("id_remetente"))).put("destinatario", quem(d, m.optInt("id_destinatario")))
                    .put("mensagem", m.optString("mensagem")).put("data_insercao", m.optString("data_insercao"))
                    .put("data_leitura", m.optString("data_leitura")));
        }
        return Servidor.ok("mensagens", arr, "online", "1".equals(outro.optString("online")) ? "1" : "0");
    }

    private static JSONObject quem(Dados d, int id) throws Exception {
        JSONObject u = d.porId("usuarios", "id_usuario", id);
        return new JSONObject().put("id_usuario", id).put("nome", u == null ? "" : u.optString("nome"))
                .put("login", u == null ? "" : u.optString("login"));
    }

    // ---------------------------------------------------------------- helpers

    static String digitos(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /** "dd/MM/yyyy" to "yyyy-MM-dd 00:00:00"; "" when not a real past date. */
    static String dataIso(String br) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
            f.setLenient(false);
            Date data = f.parse(br.trim());
            return data.after(new Date()) ? "" : new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(data);
        } catch (Exception e) {
            return "";
        }
    }

    static String agora() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
