/*
 * STAND-IN (part of the web-service replacement, see Servidor): the outside look-ups the app asks over https://,
 * which reach the replacement through its CONNECT tunnel. Google's directions (roads aren't rebuilt: one straight step
 * from origin to destination, its great-circle distance and that distance at one average road speed) and geocoding
 * (the centre of the seeded city the address names), the CNPJ look-up (the register cnpj_cadastro) and ViaCEP (the
 * table ceps).
 */
package stubws;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

final class EndpointsConsultas {

    /** The average road speed a route's duration is counted at, in km/h. */
    static final double VELOCIDADE_MEDIA = 40;

    private static final Locale PT_BR = new Locale("pt", "BR");

    private EndpointsConsultas() {
    }

    static void registra(Servidor s) {
        Dados d = s.dados;
        // https://maps.googleapis.com/maps/api/directions/json?origin=lat,lng&destination=lat,lng
        s.registra("directions", req -> {
            double[] de = ponto(req.get("origin", "")), ate = ponto(req.get("destination", ""));
            if (de == null || ate == null) {
                return new JSONObject().put("status", "INVALID_REQUEST").put("routes", new JSONArray());
            }
            double km = distancia(de, ate);
            JSONObject passo = new JSONObject()
                    .put("start_location", local(de)).put("end_location", local(ate))
                    .put("polyline", new JSONObject().put("points", polilinha(de, ate)));
            JSONObject trecho = new JSONObject()
                    .put("distance", new JSONObject().put("value", Math.round(km * 1000)).put("text", textoDistancia(km)))
                    .put("duration", new JSONObject().put("value", Math.round(km / VELOCIDADE_MEDIA * 3600))
                            .put("text", textoDuracao(km / VELOCIDADE_MEDIA * 60)))
                    .put("start_location", local(de)).put("end_location", local(ate))
                    .put("steps", new JSONArray().put(passo));
            return new JSONObject().put("status", "OK")
                    .put("routes", new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(trecho))));
        });
        // https://maps.googleapis.com/maps/api/geocode/json?address=... ("<address>, <city> - <UF>, <CEP>")
        s.registra("geocode", req -> {
            String endereco = req.get("address", "");
            JSONArray resultados = new JSONArray();
            List<JSONObject> l = d.filtra("cidades", o -> endereco.contains(o.optString("nome") + " - " + o.optString("sigla_estado")));
            if (!l.isEmpty()) {
                JSONObject c = l.get(0);
                resultados.put(new JSONObject().put("formatted_address", c.getString("nome") + " - " + c.getString("sigla_estado"))
                        .put("geometry", new JSONObject().put("location", local(new double[]{c.getDouble("latitude"), c.getDouble("longitude")}))));
            }
            return new JSONObject().put("status", resultados.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", resultados);
        });
        // POST https://cnpj-lookup.example/consulta-pessoa {CNPJ, chaveWS}
        s.registra("consulta-pessoa", req -> {
            String cnpj = req.get("CNPJ", "").replaceAll("[^0-9]", "");
            List<JSONObject> l = d.filtra("cnpj_cadastro", o -> o.optString("cnpj").equals(cnpj));
            if (l.isEmpty()) {
                return new JSONObject().put("status", "N").put("mensagem", "CNPJ " + cnpj + " não encontrado no cadastro.");
            }
            return new JSONObject().put("status", "F").put("mensagem", "Consulta realizada.").put("dados", l.get(0));
        });
        // https://viacep.com.br/ws/<cep>/json
        s.registra("ws", req -> {
            String[] partes = req.caminho.split("/");
            String cep = partes.length > 2 ? partes[2].replaceAll("[^0-9]", "") : "";
            List<JSONObject> l = d.filtra("ceps", o -> o.optString("cep").equals(cep));
            if (l.isEmpty()) {
                return new JSONObject().put("erro", true);
            }
            return new JSONObject(l.get(0).toString()).put("cep", cep.substring(0, 5) + "-" + cep.substring(5));
        });
    }

    /** "lat,lng" as two numbers, or null. */
    private static double[] ponto(String texto) {
        String[] p = texto.split(",");
        try {
            return p.length == 2 ? new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JSONObject local(double[] p) throws Exception {
        return new JSONObject().put("lat", p[0]).put("lng", p[1]);
    }

    /** Great-circle distance in km (haversine, Earth radius 6371 km). */
    static double distancia(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** As the service writes it in pt-BR: "850 m", "12,3 km". */
    static String textoDistancia(double km) {
        return km < 1 ? Math.round(km * 1000) + " m" : String.format(PT_BR, "%.1f km", km);
    }

    /** As the service writes it in pt-BR: "18 min", "1 hora 5 min", "3 horas". */
    static String textoDuracao(double minutos) {
        long total = Math.max(1, Math.round(minutos)), horas = total / 60, min = total % 60;
        if (horas == 0) {
            return min + " min";
        }
        return horas + (horas == 1 ? " hora" : " horas") + (min == 0 ? "" : " " + min + " min");
    }

    /** The points in Google's encoded-polyline format: each coordinate in 1e-5 degrees, as a delta from the last one. */
    static String polilinha(double[]... pontos) {
        StringBuilder sb = new StringBuilder();
        long lat = 0, lng = 0;
        for (double[] p : pontos) {
            long la = Math.round(p[0] * 1e5), ln = Math.round(p[1] * 1e5);
            codifica(la - lat, sb);
            codifica(ln - lng, sb);
            lat = la;
            lng = ln;
        }
        return sb.toString();
    }

    private static void codifica(long valor, StringBuilder sb) {
        long v = valor < 0 ? ~(valor << 1) : valor << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
