/*
 * Base of the stand-in servers that serve files: an HTTP server on 127.0.0.1 (a free port),
 * started in-process by the tests. publish makes a held file downloadable at /file/<n>/<name>;
 * fileRequests counts the downloads. Other paths get 404 unless a subclass handles them.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class FileServer {
    public final AtomicInteger fileRequests = new AtomicInteger();
    protected final HttpServer http;
    private final List<File> files = new CopyOnWriteArrayList<>();

    public FileServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> reply(exchange, 404, null));
        http.createContext("/file/", this::serve);
        http.start();
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    protected synchronized String publish(File file) {
        files.add(file);
        return base() + "/file/" + (files.size() - 1) + "/" + file.getName();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        int n = parts.length > 2 && parts[2].matches("\\d+") ? Integer.parseInt(parts[2]) : -1;
        if (n < 0 || n >= files.size()) {
            reply(exchange, 404, null);
            return;
        }
        fileRequests.incrementAndGet();
        reply(exchange, 200, Files.readAllBytes(files.get(n).toPath()));
    }

    protected static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getRequestBody().readAllBytes();
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
