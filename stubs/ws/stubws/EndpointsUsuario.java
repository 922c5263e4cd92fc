/*
 * STAND-IN (part of the web-service replacement, see Servidor): logging in, the session's profile, the user record,
 * the heartbeat, the app-version check, password recovery and image downloads.
 */
package stubws;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Registers request handlers on a Servidor for login, the session profile, user lookup, the
 * active-status check, the app version, password recovery and image download, all reading user and
 * person records from the shared Dados. Login matches p_usuario case-insensitively against login
 * or e-mail and takes the first match. It then checks the password and then the status ("P" is
 * pending, anything other than "A" is inactive) before it builds the session data. Replies go
 * through Servidor.ok and Servidor.erro. display_img returns the stored upload bytes for the
 * table/field/value key, or a bundled PNG when none was stored.
 */
final class EndpointsUsuario {

    /** The newest app version the service announces. */
    static final String VERSAO_APP = "1.0.0";

    private EndpointsUsuario() {
    }

    static void registra(Servidor s) {
        Dados d = s.dados;
        s.registra("login", req -> login(d, req));
        s.registra("busca_perfil", req -> {
            JSONObject u = req.usuario(d);
            if (u == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            JSONObject perfil = new JSONObject();
            perfil.put("id_perfil_aplicativo", u.getInt("id_perfil"));
            perfil.put("id_perfil_aplicativo_original", u.getInt("id_perfil"));
            perfil.put("tag_perfil_app", u.getString("tag_perfil"));
            perfil.put("tag_perfil_app_original", u.getString("tag_perfil"));
            perfil.put("id_usuario", Integer.toString(u.getInt("id_usuario")));
            perfil.put("id_usuario_selecionado", u.optString("id_usuario_selecionado", ""));
            return Servidor.ok("perfil", perfil);
        });
        s.registra("usuario", req -> {
            JSONObject u = d.porId("usuarios", "id_usuario", req.inteiro("p_id_usuario_acao", req.inteiro("p_id_usuario", -1)));
            if (u == null || req.usuario(d) == null) {
                return Servidor.erro(1, "Usuário não encontrado.");
            }
            return Servidor.ok("usuario", usuarioJson(d, u));
        });
        s.registra("verifica_status_usuario", req -> {
            JSONObject u = req.usuario(d);
            return u != null && "A".equals(u.getString("status")) ? Servidor.ok() : Servidor.erro(1, "Usuário inativo.");
        });
        s.registra("versao_app", req -> "ANDROID".equals(req.get("p_plataforma"))
                ? Servidor.ok("versao", VERSAO_APP) : Servidor.erro(1, "Plataforma desconhecida."));
        s.registra("recupera_senha", req -> {
            String quem = req.get("p_nck_ml", "").trim();
            if (!"dv-cp-71b2".equals(req.get("p_chave_cp_1")) || !"dv-cp-9e04".equals(req.get("p_chave_cp_2"))) {
                return Servidor.erro(1, "Chave de recuperação inválida.");
            }
            List<JSONObject> l = d.filtra("usuarios", o -> o.optString("login").equalsIgnoreCase(quem) || o.optString("email").equalsIgnoreCase(quem));
            return l.isEmpty() ? Servidor.erro(1, "Usuário ou e-mail não encontrado.")
                    : Servidor.erro(0, "Enviamos as instruções para " + l.get(0).getString("email") + ".");
        });
        s.registra("display_img", req -> {
            byte[] enviado = d.enviados.get(req.get("p_tbl", "") + "/" + req.get("p_campo", "") + "/" + req.get("p_valor", ""));
            return new Servidor.Arquivo(enviado != null ? enviado : Dados.arquivo("imagem.png"), "image/png");
        });
    }

    private static JSONObject login(Dados d, Requisicao req) throws Exception {
        String login = req.get("p_usuario", "").trim();
        List<JSONObject> l = d.filtra("usuarios", o -> o.optString("login").equalsIgnoreCase(login) || o.optString("email").equalsIgnoreCase(login));
        if (l.isEmpty() || !l.get(0).getString("senha").equals(req.get("p_senha"))) {
            return Servidor.erro(1, "Usuário ou senha incorretos.");
        }
        JSONObject u = l.get(0);
        if ("P".equals(u.getString("status"))) {
            return Servidor.erro(1, "Seu cadastro aguarda aprovação.");
        }
        if (!"A".equals(u.getString("status"))) {
            return Servidor.erro(1, "Usuário inativo.");
        }
        JSONObject pessoa = d.porId("pessoas", "id_pessoa", u.getInt("id_pessoa"));
        JSONObject dados = new JSONObject();
        dados.put("id_usuario", u.getInt("id_usuario"));
        dados.put("id_usuario_adm", u.getInt("id_usuario"));
        dados.put("id_perfil_aplicativo", Integer.toString(u.getInt("id_perfil")));
        dados.put("id_perfil_aplicativo_original", Integer.toString(u.getInt("id_perfil")));
        dados.put("tipo_perfil", u.getString("tag_perfil"));
        dados.put("tipo_perfil_original", u.getString("tag_perfil"));
        dados.put("admin_app", u.getString("admin_app"));
        dados.put("admin_rep", u.getString("admin_rep"));
        dados.put("id_pessoa", u.getInt("id_pessoa"));
        dados.put("is_lojista", u.getInt("is_lojista"));
        dados.put("is_rep", u.getInt("is_rep"));
        dados.put("is_perfil_exigente", u.getInt("is_perfil_exigente"));
        dados.put("nome", u.getString("nome"));
        dados.put("email_usuario", u.getString("email"));
        dados.put("telefone_usuario", u.getString("telefone"));
        dados.put("responsavel_loja", u.optString("responsavel_loja", ""));
        dados.put("cpf", u.optString("cpf", ""));
        dados.put("data_nascimento_usuario", dataBr(u.optString("data_nascimento", "")));
        // the user's own CNPJ (a representative's), else his store's
        dados.put("cnpj", !u.optString("cnpj").isEmpty() ? u.optString("cnpj") : pessoa == null ? "" : pessoa.getString("cnpj"));
        dados.put("razao_social", pessoa == null ? "" : pessoa.getString("razao_social"));
        return Servidor.ok("dados", dados);
    }

    /** "yyyy-MM-dd HH:mm:ss" to "dd/MM/yyyy" ("" stays ""). */
    static String dataBr(String iso) {
        return iso.length() < 10 ? "" : iso.substring(8, 10) + "/" + iso.substring(5, 7) + "/" + iso.substring(0, 4);
    }

    /** A user as ws_usuario / ws_usuarios reply it. */
    static JSONObject usuarioJson(Dados d, JSONObject u) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id_usuario", "nome", "login", "email", "telefone", "perfil", "status", "data_cadastro",
                "id_perfil", "desc_perfil", "cpf", "data_nascimento", "departamento", "online"}) {
            if (u.has(k)) {
                o.put(k, u.get(k));
            }
        }
        if (u.has("atributos")) {
            o.put("atributos", u.getJSONObject("atributos"));
        }
        JSONArray lojas = new JSONArray();
        JSONArray ids = u.optJSONArray("lojas");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject p = d.porId("pessoas", "id_pessoa", ids.getInt(i));
            if (p != null) {
                lojas.put(new JSONObject().put("id_loja", p.getInt("id_pessoa")).put("razao_social", p.getString("razao_social"))
                        .put("cnpj", p.getString("cnpj")));
            }
        }
        o.put("lojas", lojas);
        return o;
    }
}
