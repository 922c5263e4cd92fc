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

    static String sha1(String texto) throws Exception {
        byte[] h = MessageDigest.getInstance("SHA-1").digest(texto.getBytes(StandardCharsets.UTF_8));
        return String.format("%040x", new BigInteger(1, h));
    }
}
