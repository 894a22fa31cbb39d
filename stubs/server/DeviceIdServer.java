/*
 * Stand-in for the device-ID server, which can't be had: an HTTP server on 127.0.0.1 (a free port),
 * started in-process by the tests. It reads a POST to "/" whose body holds "key=value" lines (as the
 * native stand-in packs them) and answers in the same form: status 102, 0 or -1 when the request
 * has no app key (101); a device id (101) computed from the app key, device id and device seed
 * (keys 101, 205, 207); and a token (103) computed from the whole request. Other paths get 404.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DeviceIdServer {
    public final AtomicInteger requests = new AtomicInteger();
    private final HttpServer http;

    public DeviceIdServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/?mc=2";
    }

    public void stop() {
        http.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!"/".equals(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        requests.incrementAndGet();
        Map<String, String> request = new HashMap<>();
        for (String line : new String(body, StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                request.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        String appKey = request.getOrDefault("101", "");
        String reply = appKey.isEmpty() ? "102=-1\n"
                : "102=0\n101=" + sha1(appKey + "|" + request.get("205") + "|" + request.get("207"))
                + "\n103=" + sha1(new String(body, StandardCharsets.UTF_8)) + "\n";
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
