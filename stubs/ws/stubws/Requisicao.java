/*
 * STAND-IN (part of the web-service replacement, see Servidor): one parsed request. Fields come from the query
 * string, a form-urlencoded body, a JSON body or a multipart body (whose file parts land in arquivos).
 */
package stubws;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class Requisicao {

    public final String metodo;
    public final String caminho;
    public final Map<String, String> params = new HashMap<>();
    public final Map<String, byte[]> arquivos = new HashMap<>();

    private Requisicao(String metodo, String caminho) {
        this.metodo = metodo;
        this.caminho = caminho;
    }

    static Requisicao le(HttpExchange ex) throws Exception {
        URI uri = ex.getRequestURI();
        Requisicao r = new Requisicao(ex.getRequestMethod(), uri.getPath() == null ? "" : uri.getPath());
        r.formulario(uri.getRawQuery());
        byte[] corpo = Servidor.leTudo(ex.getRequestBody());
        String tipo = ex.getRequestHeaders().getFirst("Content-Type");
        if (tipo != null && tipo.startsWith("multipart/form-data")) {
            r.multipart(corpo, tipo.substring(tipo.indexOf("boundary=") + 9));
        } else if (tipo != null && tipo.startsWith("application/json")) {
            JSONObject o = new JSONObject(new String(corpo, StandardCharsets.UTF_8));
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                r.params.put(k, o.getString(k));
            }
        } else if (corpo.length > 0) {
            r.formulario(new String(corpo, StandardCharsets.UTF_8));
        }
        return r;
    }

    private void formulario(String texto) {
        if (texto == null || texto.isEmpty()) {
            return;
        }
        for (String par : texto.split("&")) {
            int i = par.indexOf('=');
            String k = i < 0 ? par : par.substring(0, i);
            String v = i < 0 ? "" : par.substring(i + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void multipart(byte[] corpo, String fronteira) {
        String texto = new String(corpo, StandardCharsets.ISO_8859_1);
        for (String parte : texto.split("--" + java.util.regex.Pattern.quote(fronteira))) {
            int fimCab = parte.indexOf("\r\n\r\n");
            if (fimCab < 0) {
                continue;
            }
            String cab = parte.substring(0, fimCab);
            String valor = parte.substring(fimCab + 4);
            if (valor.endsWith("\r\n")) {
                valor = valor.substring(0, valor.length() - 2);
            }
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(cab);
            if (!m.find()) {
                continue;
            }
            byte[] bytes = valor.getBytes(StandardCharsets.ISO_8859_1);
            if (cab.contains("filename=")) {
                arquivos.put(m.group(1), bytes);
            } else {
                params.put(m.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    public String get(String nome) {
        return params.get(nome);
    }

    public String get(String nome, String padrao) {
        String v = params.get(nome);
        return v == null || v.isEmpty() ? padrao : v;
    }

    public int inteiro(String nome, int padrao) {
        try {
            return Integer.parseInt(params.get(nome).trim());
        } catch (Exception e) {
            return padrao;
        }
    }

    /** The p_json field as an object (empty when absent). */
    public JSONObject json() throws Exception {
        String v = params.get("p_json");
        return v == null || v.isEmpty() ? new JSONObject() : new JSONObject(v);
    }

    /** The logged-in user named by p_id_usuario, or null. */
    public JSONObject usuario(Dados dados) {
        return dados.porId("usuarios", "id_usuario", inteiro("p_id_usuario", -1));
    }

    static JSONArray vazio() {
        return new JSONArray();
    }
}
