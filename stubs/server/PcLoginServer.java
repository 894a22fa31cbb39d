/*
 * Stand-in for the FN server's PC-login code service, which can't be had: an HTTP server on
 * 127.0.0.1 (a free port), started in-process by the tests. It reads a form POST to "/" (as
 * FNFreePwdLogin sends it) and keeps the codes set for each PC account: a code the account already
 * has, or a request without account or code, is refused ({"code":1,"msg":...}); otherwise the code
 * is kept and the answer is {"code":0,"msg":"ok"}. Other paths get 404.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PcLoginServer {
    private final Map<String, Set<String>> codes = new HashMap<>();
    private final HttpServer http;

    public PcLoginServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"/".equals(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String user = form.getOrDefault("pcUsername", "");
        String code = form.getOrDefault("pcVerifyCode", "");
        String reply;
        if (user.isEmpty() || code.isEmpty()) {
            reply = "{\"code\":1,\"msg\":\"pcUsername and pcVerifyCode are required\"}";
        } else if (!codes.computeIfAbsent(user, u -> new HashSet<>()).add(code)) {
            reply = "{\"code\":1,\"msg\":\"this code is already set for the account\"}";
        } else {
            reply = "{\"code\":0,\"msg\":\"ok\"}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
