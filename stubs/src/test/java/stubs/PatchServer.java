// Stand-in for the game's patch server (not rebuilt here): serves a folder of <version>.zip files
// on 127.0.0.1:41118. GET /version/?version=N answers {"version": highest, "size": its bytes},
// or {} while the folder holds none; GET /patch/<version>.zip sends that file; the rest is 404.
// On its own: java stubs/src/test/java/stubs/PatchServer.java <folder>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class PatchServer {

    public static void main(String[] args) throws IOException {
        start(new File(args[0]));
        System.out.println("patch server on http://127.0.0.1:41118/ serving " + args[0]);
    }

    public static HttpServer start(File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 41118), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                answer(exchange, folder);
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean get = "GET".equals(exchange.getRequestMethod());
        File patch = new File(folder, path.substring(path.lastIndexOf('/') + 1));
        if (get && path.equals("/version/")) {
            File latest = null;
            File[] zips = folder.listFiles((dir, name) -> name.matches("\\d+\\.zip"));
            for (File zip : zips == null ? new File[0] : zips) {
                if (latest == null || version(zip) > version(latest)) {
                    latest = zip;
                }
            }
            String json = latest == null ? "{}"
                    : "{\"version\": " + version(latest) + ", \"size\": " + latest.length() + "}";
            send(exchange, 200, (json + "\n").getBytes(StandardCharsets.UTF_8));
        } else if (get && path.matches("/patch/\\d+\\.zip") && patch.isFile()) {
            send(exchange, 200, Files.readAllBytes(patch.toPath()));
        } else {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static long version(File zip) {
        return Long.parseLong(zip.getName().replace(".zip", ""));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
