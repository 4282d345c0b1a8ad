// Stand-in for the app's API server: guest tokens, token-checked setup, sessions and data files from stubs/server/data.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class ApiServer {
    private static final Path DATA = Path.of("stubs/server/data");
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, List<String>> posts = new ConcurrentHashMap<>(); // path -> bodies of the other POSTs
    public volatile boolean acceptTokens = true;
    public final Map<String, Integer> delays = new ConcurrentHashMap<>(); // path -> ms before answering
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer http;

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", ex -> {
            try (ex) { handle(ex); }
        });
    }

    public static ApiServer start(int port) {
        try {
            ApiServer s = new ApiServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String base() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String m = ex.getRequestMethod(), p = ex.getRequestURI().getPath();
        requests.add(m + " " + p);
        try { Thread.sleep(delays.getOrDefault(p, 0)); } catch (InterruptedException e) { return; }
        String a = ex.getRequestHeaders().getFirst("Authorization");
        boolean auth = acceptTokens && a != null && a.startsWith("Bearer ") && tokens.contains(a.substring(7));
        if (m.equals("POST")) {
            if (p.equals("/guest_token")) {
                String t = UUID.randomUUID().toString();
                tokens.add(t);
                json(ex, 200, "{\"token\":\"" + t + "\"}");
            } else if (p.equals("/sessions")) {
                if (auth) json(ex, 200, "{\"session_id\":\"" + UUID.randomUUID() + "\"}");
                else json(ex, 401, "{\"error\":\"unauthorized\"}");
            } else {
                posts.computeIfAbsent(p, k -> Collections.synchronizedList(new ArrayList<>()))
                        .add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                json(ex, 200, "{\"ok\":true}");
            }
            return;
        }
        if (p.endsWith("/setup.json") && !auth) { json(ex, 401, "{\"error\":\"unauthorized\"}"); return; }
        Path f = DATA.resolve(p.substring(1)).normalize();
        if (!f.startsWith(DATA) || !Files.isRegularFile(f)) { json(ex, 404, "{\"error\":\"not found\"}"); return; }
        byte[] b = Files.readAllBytes(f);
        String ext = p.substring(p.lastIndexOf('.') + 1);
        if (ext.equals("json") || ext.equals("xml"))
            b = new String(b, StandardCharsets.UTF_8).replace("{base}", base()).getBytes(StandardCharsets.UTF_8);
        send(ex, 200, ext.equals("png") ? "image/png" : ext.equals("xml") ? "application/xml" : "application/json", b);
    }

    private static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
    }
}
