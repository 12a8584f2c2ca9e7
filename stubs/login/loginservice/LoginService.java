package loginservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the provider's sign-in service; the real one is not rebuilt. It serves GET /login on
 * 127.0.0.1:8095 from an accounts file, one account a line:
 * "username password xc BASE_URL" or "username password m3u M3U_URL EPG_URL".
 * Run alone: java stubs/login/loginservice/LoginService.java stubs/login/accounts.txt
 */
public class LoginService {
    public static final int PORT = 8095;

    public static void main(String[] args) throws IOException {
        start(Path.of(args[0]));
        System.out.println("Login service on http://127.0.0.1:" + PORT + "/login");
    }

    public static HttpServer start(Path accountsFile) throws IOException {
        Map<String, String[]> accounts = new HashMap<>();
        for (String line : Files.readAllLines(accountsFile)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length >= 4) {
                accounts.put(fields[0], fields);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/login", exchange -> answer(exchange, accounts));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Map<String, String[]> accounts) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String[] account = accounts.get(query.get("username"));
        String json;
        if (account == null || !account[1].equals(query.get("password"))) {
            json = "{\"auth\":0,\"message\":\"Invalid username or password\"}";
        } else if (account[2].equals("xc")) {
            json = "{\"auth\":1,\"account_type\":\"xc\",\"url\":\"" + account[3] + "\"}";
        } else {
            json = "{\"auth\":1,\"account_type\":\"m3u\",\"m3u_url\":\"" + account[3]
                    + "\",\"epg_url\":\"" + account[4] + "\"}";
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
