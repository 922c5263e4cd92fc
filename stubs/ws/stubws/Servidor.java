/*
 * STAND-IN: a small working replacement of the app's web service (which can't be had here), for tests and the run
 * command. It listens on 127.0.0.1 on a free port; the JVM's proxy setting (http.proxyHost/http.proxyPort, set by
 * inicia()) routes every http:// request the app makes to it, whatever host the app names. A request is dispatched
 * on its path: the last path segment that names a registered endpoint (the value of a ws_* string) wins.
 * Endpoints work on the seed data in stubs/ws/dados (see Dados), which later reads return changed.
 */
package stubws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class Servidor {

    /** The key the app sends as p_chave (R.string.ws_chave). */
    public static final String CHAVE = "dv-lojistas-2f8a61c3";

    /** An endpoint: gives a JSON reply, or raw bytes for downloads. */
    public interface Endpoint {
        Object trata(Requisicao req) throws Exception;
    }

    /** Raw reply: a download, or an error status with the Status-Message header the app reads. */
    public static final class Arquivo {
        final byte[] conteudo;
        final String tipo;
        final int status;
        final String mensagem;

        public Arquivo(byte[] conteudo, String tipo) {
            this(conteudo, tipo, 200, null);
        }

        public Arquivo(byte[] conteudo, String tipo, int status, String mensagem) {
            this.conteudo = conteudo;
            this.tipo = tipo;
            this.status = status;
            this.mensagem = mensagem;
        }
    }

    private static Servidor atual;

    public final Dados dados;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final HttpServer http;

    private Servidor(Dados dados) throws IOException {
        this.dados = dados;
        EndpointsUsuario.registra(this);
        EndpointsCadastro.registra(this);
        EndpointsCatalogo.registra(this);
        EndpointsVendas.registra(this);
        EndpointsClientes.registra(this);
        EndpointsPosteMais.registra(this);
        EndpointsInicio.registra(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::atende);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubws");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts a replacement with fresh seed data and points the JVM's http proxy at it. */
    public static synchronized Servidor inicia() throws IOException {
        para();
        atual = new Servidor(Dados.carrega());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(atual.porta()));
        System.setProperty("http.nonProxyHosts", "");
        return atual;
    }

    public static synchronized void para() {
        if (atual != null) {
            atual.http.stop(0);
            atual = null;
        }
    }

    public int porta() {
        return http.getAddress().getPort();
    }

    public Endpoint endpoint(String nome) {
        return endpoints.get(nome);
    }

    public void registra(String nome, Endpoint endpoint) {
        endpoints.put(nome, endpoint);
    }

    private void atende(HttpExchange ex) throws IOException {
        byte[] corpo;
        String tipo = "application/json; charset=utf-8";
        int status = 200;
        try {
            Requisicao req = Requisicao.le(ex);
            Endpoint ep = null;
            String[] partes = req.caminho.split("/");
            for (int i = partes.length - 1; i >= 0 && ep == null; i--) {
                ep = endpoints.get(partes[i]);
            }
            Object resposta;
            if (ep == null) {
                resposta = erro(404, "Serviço não encontrado: " + req.caminho);
            } else if (req.params.containsKey("p_chave") && !CHAVE.equals(req.params.get("p_chave"))) {
                resposta = erro(1, "Chave de acesso inválida.");
            } else {
                resposta = ep.trata(req);
            }
            if (resposta instanceof Arquivo) {
                Arquivo a = (Arquivo) resposta;
                corpo = a.conteudo == null ? new byte[0] : a.conteudo;
                tipo = a.tipo;
                status = a.status;
                if (a.mensagem != null) {
                    ex.getResponseHeaders().add("Status-Message",
                            Base64.getEncoder().encodeToString(a.mensagem.getBytes(StandardCharsets.UTF_8)));
                }
            } else {
                corpo = resposta.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            corpo = ("{\"codigo\":1,\"mensagem\":\"Erro no servidor: " + e + "\"}").getBytes(StandardCharsets.UTF_8);
            status = 500;
        }
        ex.getResponseHeaders().add("Content-Type", tipo);
        ex.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(corpo);
        }
    }

    /** {codigo:0, mensagem} plus the given pairs. */
    public static JSONObject ok(Object... pares) throws Exception {
        JSONObject o = new JSONObject();
        o.put("codigo", 0);
        o.put("mensagem", "Sucesso.");
        for (int i = 0; i + 1 < pares.length; i += 2) {
            o.put((String) pares[i], pares[i + 1]);
        }
        return o;
    }

    public static JSONObject erro(int codigo, String mensagem) throws Exception {
        JSONObject o = new JSONObject();
        o.put("codigo", codigo);
        o.put("mensagem", mensagem);
        return o;
    }

    static byte[] leTudo(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
