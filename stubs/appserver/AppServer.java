package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for OCR Utility's own server, which can't be reached here; it listens on this machine only.
 * GET /versions answers with the versions file it is given, read afresh at each request, so a run can
 * change it; POST /upload/NAME stores the request body, byte for byte, as NAME in the upload folder.
 * The app reaches it through the system property ocrutility.server (VersionChecker.SERVER_PROPERTY).
 *
 * Run on its own: java stubs/appserver/AppServer.java PORT VERSIONS_JSON UPLOAD_DIR
 */
public final class AppServer {
    private AppServer() {}

    /** Starts the stand-in on the loopback address; port 0 takes a free one (see getAddress()). */
    public static HttpServer start(int port, Path versionsFile, Path uploadDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/versions", exchange -> {
            if (!"GET".equals(exchange.getRequestMethod())) {
                respond(exchange, 405, "GET only");
                return;
            }
            byte[] body;
            try {
                body = Files.readAllBytes(versionsFile);
            } catch (IOException e) {
                respond(exchange, 500, "cannot read " + versionsFile);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            respond(exchange, 200, body);
        });
        server.createContext("/upload/", exchange -> {
            Path name = Paths.get(exchange.getRequestURI().getPath().substring("/upload/".length())).getFileName();
            if (!"POST".equals(exchange.getRequestMethod()) || name == null || name.toString().isEmpty()) {
                respond(exchange, 400, "POST /upload/NAME");
                return;
            }
            Files.createDirectories(uploadDir);
            try (InputStream in = exchange.getRequestBody()) {
                Files.copy(in, uploadDir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            }
            respond(exchange, 200, "stored " + name);
        });
        server.start();
        return server;
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        respond(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/appserver/AppServer.java PORT VERSIONS_JSON UPLOAD_DIR");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
        System.out.println("App server stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + " (versions from " + args[1] + ", uploads to " + args[2] + ")");
    }
}
