/*
 * STAND-IN (part of the web-service replacement, see Servidor): the replacement's data, loaded from the seed JSON
 * files in stubs/ws/dados (one JSON array per file, named after the file) and changed in memory by the endpoints.
 * Every Servidor.inicia() starts again from the seed.
 */
package stubws;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class Dados {

    /** Folder of the seed files; the system property stubws.dados overrides it. */
    public static File pasta() {
        return new File(System.getProperty("stubws.dados", "stubs/ws/dados"));
    }

    private final Map<String, JSONArray> tabelas = new HashMap<>();

    /** Files uploaded through the service (avatars, logos, attachments), by "table/field/value" key. */
    public final Map<String, byte[]> enviados = new java.util.concurrent.ConcurrentHashMap<>();

    static Dados carrega() {
        Dados d = new Dados();
        File[] arquivos = pasta().listFiles((dir, nome) -> nome.endsWith(".json"));
        if (arquivos == null) {
            throw new IllegalStateException("seed data not found in " + pasta().getAbsolutePath());
        }
        for (File f : arquivos) {
            try {
                d.tabelas.put(f.getName().replace(".json", ""),
                        new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IllegalStateException("bad seed file " + f, e);
            }
        }
        return d;
    }

    /** A table (created empty when it has no seed file). */
    public synchronized JSONArray tabela(String nome) {
        return tabelas.computeIfAbsent(nome, k -> new JSONArray());
    }

    public synchronized List<JSONObject> filtra(String tabela, Predicate<JSONObject> filtro) {
        List<JSONObject> lista = new ArrayList<>();
        JSONArray t = tabela(tabela);
        for (int i = 0; i < t.length(); i++) {
            JSONObject o = t.optJSONObject(i);
            if (o != null && filtro.test(o)) {
                lista.add(o);
            }
        }
        return lista;
    }

    public JSONObject porId(String tabela, String campo, long id) {
        List<JSONObject> l = filtra(tabela, o -> o.optLong(campo, Long.MIN_VALUE) == id);
        return l.isEmpty() ? null : l.get(0);
    }

    public synchronized void insere(String tabela, JSONObject o) {
        tabela(tabela).put(o);
    }

    public synchronized boolean remove(String tabela, Predicate<JSONObject> filtro) {
        JSONArray t = tabela(tabela);
        boolean removeu = false;
        for (int i = t.length() - 1; i >= 0; i--) {
            JSONObject o = t.optJSONObject(i);
            if (o != null && filtro.test(o)) {
                t.remove(i);
                removeu = true;
            }
        }
        return removeu;
    }

    /** The next free value of an integer id field. */
    public synchronized int proximoId(String tabela, String campo) {
        int max = 0;
        JSONArray t = tabela(tabela);
        for (int i = 0; i < t.length(); i++) {
            max = Math.max(max, t.optJSONObject(i).optInt(campo, 0));
        }
        return max + 1;
    }

    /** A placeholder file served for downloads (images, PDFs, videos). */
    public static byte[] arquivo(String nome) throws Exception {
        return Files.readAllBytes(new File(pasta(), nome).toPath());
    }
}
