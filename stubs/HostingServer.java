/*
 * A stand-in for a hosting server, which cannot be had here: it answers only what NorteRex's
 * connectivity check asks. GET /api/user with the header "Authorization: token <t>" answers
 * {"login": "<login>"} for a token given on the command line, and 401 for any other.
 *
 * Run: java stubs/HostingServer.java PORT TOKEN=LOGIN...
 * It listens on 127.0.0.1 only; port 0 takes a free port. It prints "Listening on 127.0.0.1:<port>".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HostingServer {
    public static void main(String[] args) throws IOException {
        Map<String, String> logins = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            int separator = args[i].indexOf('=');
            logins.put(args[i].substring(0, separator), args[i].substring(separator + 1));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/user", exchange -> answer(exchange, logins));
        server.start();
        System.out.println("Listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange, Map<String, String> logins) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String login = authorization != null && authorization.startsWith("token ") ? logins.get(authorization.substring(6)) : null;
        if (!exchange.getRequestMethod().equals("GET") || !exchange.getRequestURI().getPath().equals("/api/user")) {
            send(exchange, 404, "{\"message\": \"Not Found\"}");
        } else if (login == null) {
            send(exchange, 401, "{\"message\": \"Bad credentials\"}");
        } else {
            send(exchange, 200, "{\"login\": \"" + login + "\"}");
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
