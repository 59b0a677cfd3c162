// Stand-in for the SDK maker's report backend, whose server can't be had here: a plain HTTP server
// on 127.0.0.1 that answers POST /api/sdk_up_data.php from the form it got, by its "do" field,
// prints a line per post and keeps the posts it got.
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each request body is decoded into an ordered field map, stored and printed, then answered with
 * JSON holding ret (1 or 0) and msg. An unknown do value, or an empty required field, gives ret 0.
 * The required fields are ext, plus uname for pay values, and none for error_up. A retained post
 * succeeds only after a game_reg post with the same ext, and getRegPayMon or getRegPayDay echo
 * money under data.
 */
public class ReportBackend {

    private static final List<String> PAY_DOS =
            Arrays.asList("getRegPayMon", "getRegPayDay", "gdtRegPayNums", "getRegPayNumsDay");
    private static final List<String> OTHER_DOS = Arrays.asList("install", "game_reg", "retained", "error_up");

    private final HttpServer server;
    private final List<Map<String, String>> posts = new CopyOnWriteArrayList<>();
    private final Set<String> registered = ConcurrentHashMap.newKeySet();

    /**
     * Starts on the given port of 127.0.0.1, or on a free one for 0.
     */
    public ReportBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/sdk_up_data.php", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<Map<String, String>> getPosts() {
        return Collections.unmodifiableList(posts);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] field = pair.split("=", 2);
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                        field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
            }
        }
        posts.add(form);
        System.out.println("backend: " + form);
        byte[] answer = new Gson().toJson(answer(form)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private Map<String, Object> answer(Map<String, String> form) {
        String doToken = form.getOrDefault("do", "");
        boolean pay = PAY_DOS.contains(doToken);
        if (!pay && !OTHER_DOS.contains(doToken)) {
            return result(0, "unknown do");
        }
        List<String> needed = pay ? Arrays.asList("ext", "uname")
                : doToken.equals("error_up") ? Collections.emptyList() : Collections.singletonList("ext");
        for (String field : needed) {
            if (form.getOrDefault(field, "").isEmpty()) {
                return result(0, "missing " + field);
            }
        }
        String ext = form.get("ext");
        if (doToken.equals("game_reg")) {
            registered.add(ext);
        } else if (doToken.equals("retained") && !registered.contains(ext)) {
            return result(0, "not retained");
        }
        Map<String, Object> result = result(1, "ok");
        if (doToken.equals("getRegPayMon") || doToken.equals("getRegPayDay")) {
            result.put("data", Collections.singletonMap("money", form.get("money")));
        }
        return result;
    }

    private static Map<String, Object> result(int ret, String msg) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ret", ret);
        result.put("msg", msg);
        return result;
    }
}
