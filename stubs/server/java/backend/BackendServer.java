/*
 * Stand-in for the app's back end, which cannot be had here: a small HTTP server (the JDK's own)
 * that answers every ApiAtu call from the data file it ships (backend/dados.json) and the clock,
 * and keeps what it is sent (favourites per user, push tokens). Replies are XML, as ApiAtu reads
 * them; an empty token gets "Não logado!".
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=backend.BackendServer [-Dbackend.port=PORT]
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {
    private static final String[] TIPOS = {"Dias úteis", "Sábado", "Domingo"};

    private final JsonObject data;
    private final HttpServer http;
    /** Favourites (a JSON array) per user token. */
    public final Map<String, String> favoritos = new ConcurrentHashMap<>();
    /** Push token per user token. */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();

    public BackendServer(int port) throws IOException {
        data = JsonParser.parseReader(new InputStreamReader(
                BackendServer.class.getResourceAsStream("dados.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("favoritos").entrySet())
            favoritos.put(e.getKey(), e.getValue().toString());
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(Integer.getInteger("backend.port", 8089));
        System.out.println("Back-end stand-in at " + server.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String path = ex.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        String reply;
        int status = 200;
        if (form.getOrDefault("token", "").isEmpty()) {
            reply = "Não logado!";
        } else {
            try {
                reply = answer(method, form, "http://" + ex.getRequestHeaders().getFirst("Host") + "/");
            } catch (RuntimeException e) {
                status = 400;
                reply = "Erro: " + e.getMessage();
            }
            if (reply == null) {
                status = 404;
                reply = "Método desconhecido: " + method;
            }
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><string>" + reply.replace("&", "&amp;")
                .replace("<", "&lt;").replace(">", "&gt;") + "</string>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String answer(String method, Map<String, String> form, String selfUrl) {
        String token = form.get("token");
        int cidade = form.containsKey("cidade") ? Integer.parseInt(form.get("cidade")) : 0;
        switch (method) {
            case "GetCidades":
                return cidades(data.getAsJsonArray("cidades"), selfUrl).toString();
            case "GetCidadesFretado": {
                JsonElement fretado = data.getAsJsonObject("fretados").get(form.getOrDefault("codigo", ""));
                return fretado == null ? "[]" : cidades(fretado.getAsJsonArray(), selfUrl).toString();
            }
            case "GetLinhasMae":
                return daCidade("linhasMae", cidade).toString();
            case "GetLinhas": {
                JsonArray linhas = daCidade("linhas", cidade);
                for (JsonElement l : linhas)
                    if (l.getAsJsonObject().has("horarios"))
                        l.getAsJsonObject().add("previsoes", previsoes(l.getAsJsonObject()));
                return linhas.toString();
            }
            case "GetFeriados": {
                JsonObject r = new JsonObject();
                JsonElement feriados = data.getAsJsonObject("feriados").get(String.valueOf(cidade));
                r.addProperty("sucesso", feriados != null);
                r.add("feriados", feriados);
                return r.toString();
            }
            case "GetFavoritos":
                return favoritos.getOrDefault(token, "[]");
            case "SetFavoritos": {
                JsonArray lista = JsonParser.parseString(form.get("favoritos")).getAsJsonArray();
                favoritos.put(token, lista.toString());
                return "{\"sucesso\":true,\"total\":" + lista.size() + "}";
            }
            case "SalvarPushToken":
                pushTokens.put(token, form.get("push_token"));
                return "{\"sucesso\":true,\"push_token\":\"" + form.get("push_token") + "\"}";
            case "GetPrevisoes":
                return previsoesParada(cidade, Integer.parseInt(form.get("parada"))).toString();
            default:
                return null;
        }
    }

    private JsonArray cidades(JsonArray fonte, String selfUrl) {
        JsonArray r = fonte.deepCopy();
        for (JsonElement c : r)
            c.getAsJsonObject().addProperty("url", selfUrl);
        return r;
    }

    private JsonArray daCidade(String chave, int cidade) {
        JsonArray r = new JsonArray();
        for (JsonElement e : data.getAsJsonArray(chave))
            if (e.getAsJsonObject().get("cidade").getAsInt() == cidade)
                r.add(e.deepCopy());
        return r;
    }

    private JsonObject linha(int id) {
        for (JsonElement e : data.getAsJsonArray("linhas"))
            if (e.getAsJsonObject().get("id").getAsInt() == id)
                return e.getAsJsonObject();
        throw new IllegalArgumentException("linha " + id);
    }

    /** The line's timetable: for each schedule type, departures from "inicio" to "fim" every "intervalo" minutes. */
    private static JsonArray previsoes(JsonObject linha) {
        JsonArray r = new JsonArray();
        for (String tipo : TIPOS) {
            JsonObject h = linha.getAsJsonObject("horarios").getAsJsonObject(tipo);
            JsonArray horas = new JsonArray();
            int fim = minutos(h.get("fim").getAsString());
            for (int m = minutos(h.get("inicio").getAsString()); m <= fim; m += h.get("intervalo").getAsInt())
                horas.add(String.format("%02d:%02d", m / 60, m % 60));
            JsonObject p = new JsonObject();
            p.addProperty("tipo_horarios", tipo);
            p.add("hora", horas);
            r.add(p);
        }
        return r;
    }

    private static int minutos(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
    }

    /**
     * The buses arriving at a stop now: each tracked bus of its lines passes every "periodo"
     * minutes, "fase" minutes into the period; each line's next two scheduled departures today.
     */
    private JsonArray previsoesParada(int cidade, int parada) {
        JsonObject stop = null;
        for (JsonElement e : daCidade("paradas", cidade))
            if (e.getAsJsonObject().get("id").getAsInt() == parada)
                stop = e.getAsJsonObject();
        if (stop == null)
            throw new IllegalArgumentException("parada " + parada);
        LocalDateTime now = LocalDateTime.now();
        int agora = now.getHour() * 3600 + now.getMinute() * 60 + now.getSecond();
        int tipo = now.getDayOfWeek().getValue() == 7 ? 2 : now.getDayOfWeek().getValue() == 6 ? 1 : 0;
        JsonArray r = new JsonArray();
        for (JsonElement idLinha : stop.getAsJsonArray("linhas")) {
            JsonObject linha = linha(idLinha.getAsInt());
            for (JsonElement b : data.getAsJsonArray("onibus")) {
                JsonObject bus = b.getAsJsonObject();
                if (bus.get("linha").getAsInt() != linha.get("id").getAsInt())
                    continue;
                int periodo = bus.get("periodo").getAsInt() * 60;
                JsonObject o = bus.deepCopy();
                o.remove("linha");
                o.remove("periodo");
                o.remove("fase");
                o.addProperty("tempo", Math.floorMod(bus.get("fase").getAsInt() * 60 - agora, periodo));
                r.add(onibus(o, linha, parada + "-" + bus.get("id_rastreador").getAsInt()));
            }
            int dadas = 0;
            for (JsonElement hora : previsoes(linha).get(tipo).getAsJsonObject().getAsJsonArray("hora")) {
                int saida = minutos(hora.getAsString()) * 60;
                if (saida > agora && dadas++ < 2) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id_rastreador", -1);
                    o.addProperty("prefixo", hora.getAsString());
                    o.addProperty("tp", hora.getAsString());
                    o.addProperty("tempo", saida - agora);
                    r.add(onibus(o, linha, parada + "-" + linha.get("id").getAsInt() + "-" + hora.getAsString()));
                }
            }
        }
        return r;
    }

    private static JsonObject onibus(JsonObject o, JsonObject linha, String alarme) {
        o.addProperty("id_linha", linha.get("id").getAsInt());
        o.addProperty("nome_linha", linha.get("nome").getAsString());
        o.addProperty("alarme", alarme);
        return o;
    }
}
