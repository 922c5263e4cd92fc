/*
 * STAND-IN: a small working replacement of the app's web service (which can't be had here), for tests and the run
 * command. It listens on 127.0.0.1 on a free port; the JVM's proxy setting (http.proxyHost/http.proxyPort, set by
 * inicia()) routes every http:// request the app makes to it, whatever host the app names. A request is dispatched
 * on its path: the last path segment that names a registered endpoint (the value of a ws_* string) wins.
 * The outside look-ups the app asks over https:// (EndpointsConsultas) come the same way: https.proxyHost/https.proxyPort
 * point at a small CONNECT listener that tunnels the hosts of HOSTS_HTTPS to an HttpsServer running the same handler,
 * with the certificate of dados/https.p12 (made once with the JDK's keytool, naming those hosts), which the run trusts
 * through HttpsURLConnection.setDefaultSSLSocketFactory (TLS by Conscrypt, see tls()). A CONNECT to any other host is
 * refused.
 * Endpoints work on the seed data in stubs/ws/dados (see Dados), which later reads return changed.
 */
package stubws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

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

    /** The https:// hosts the CONNECT listener tunnels to the replacement: the names its certificate holds. */
    static final Set<String> HOSTS_HTTPS = Set.of("maps.googleapis.com", "viacep.com.br", "cnpj-lookup.example");

    private static Servidor atual;
    private static SSLContext tls;

    public final Dados dados;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final HttpServer http;
    private final HttpsServer https;
    private final ServerSocket tunel;
    private final ExecutorService tarefas = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stubws");
        t.setDaemon(true);
        return t;
    });

    private Servidor(Dados dados) throws IOException {
        this.dados = dados;
        EndpointsUsuario.registra(this);
        EndpointsCadastro.registra(this);
        EndpointsCatalogo.registra(this);
        EndpointsVendas.registra(this);
        EndpointsClientes.registra(this);
        EndpointsPosteMais.registra(this);
        EndpointsInicio.registra(this);
        EndpointsConsultas.registra(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::atende);
        http.setExecutor(tarefas);
        http.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/", this::atende);
        https.setExecutor(tarefas);
        https.start();
        tunel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        tarefas.execute(() -> {
            while (!tunel.isClosed()) {
                try {
                    Socket s = tunel.accept();
                    tarefas.execute(() -> tunela(s));
                } catch (IOException e) {
                    // closed by para()
                }
            }
        });
    }

    /**
     * TLS with the replacement's key, trusting its certificate alone, for both ends of the tunnel. The provider is named:
     * Robolectric puts Conscrypt first (on x86 and Arm alike), and the JDK's own TLS can't start under it (its named
     * groups take their EC parameters from the first provider, which refuses the binary curves among them).
     */
    private static synchronized SSLContext tls() throws IOException {
        if (tls == null) {
            try (InputStream in = new FileInputStream(new File(Dados.pasta(), "https.p12"))) {
                char[] senha = "stubws-https".toCharArray();
                KeyStore chaves = KeyStore.getInstance("PKCS12");
                chaves.load(in, senha);
                KeyStore confiaveis = KeyStore.getInstance("PKCS12");
                confiaveis.load(null, null);
                confiaveis.setCertificateEntry("stubws", chaves.getCertificate("stubws"));
                KeyManagerFactory km = KeyManagerFactory.getInstance("PKIX", "Conscrypt");
                km.init(chaves, senha);
                TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX", "Conscrypt");
                tm.init(confiaveis);
                tls = SSLContext.getInstance("TLS", "Conscrypt");
                tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        return tls;
    }

    /** One CONNECT: a host of HOSTS_HTTPS is tunnelled to the https server, any other refused. */
    private void tunela(Socket cliente) {
        try (Socket c = cliente) {
            InputStream in = c.getInputStream();
            String[] pedido = linha(in).split(" ");
            while (!linha(in).isEmpty()) {
                // the request's headers
            }
            String host = pedido.length > 1 && pedido[0].equals("CONNECT") ? pedido[1].replaceFirst(":\\d+$", "") : "";
            OutputStream out = c.getOutputStream();
            if (!HOSTS_HTTPS.contains(host)) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket destino = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                tarefas.execute(() -> copia(destino, c));
                copia(c, destino);
            }
        } catch (IOException e) {
            // the tunnel closed
        }
    }

    private static String linha(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    private static void copia(Socket de, Socket para) {
        try {
            de.getInputStream().transferTo(para.getOutputStream());
        } catch (IOException e) {
            // one side closed (or reset, as when para() stops the server mid-request)
        }
        try {
            // the other side learns the tunnel is over, else a client waiting for an answer waits for ever
            para.shutdownOutput();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Starts a replacement with fresh seed data and points the JVM's http proxy at it. */
    public static synchronized Servidor inicia() throws IOException {
        para();
        atual = new Servidor(Dados.carrega());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(atual.porta()));
        System.setProperty("http.nonProxyHosts", "");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(atual.tunel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
        return atual;
    }

    public static synchronized void para() {
        if (atual != null) {
            atual.http.stop(0);
            atual.https.stop(0);
            try {
                atual.tunel.close();
            } catch (IOException e) {
                // already closed
            }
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
