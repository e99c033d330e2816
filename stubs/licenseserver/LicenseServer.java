// Stand-in for the licence server that the licence screen asks (its license REST API), which cannot be had here.
// It knows only the keys it is given and never activates one. Run it on its own:
//   java stubs/licenseserver/LicenseServer.java <port> <key>:<times_activated>:<activations_limit> ...
// (a limit may be null). It listens on 127.0.0.1.
package licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LicenseServer {
    private static final String LICENSES = "/wp-json/dlm/v1/licenses/";
    private static final String ACTIVATE = "activate/";

    /** Starts the server on the given port (0 for a free one) with keys written as key:times_activated:activations_limit. */
    public static HttpServer start(int port, String... keys) throws IOException {
        Map<String, String[]> licenses = new HashMap<>();
        for (String key : keys) {
            String[] parts = key.split(":");
            licenses.put(parts[0], new String[]{parts[1], parts[2]});
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(LICENSES, exchange -> {
            String path = exchange.getRequestURI().getPath().substring(LICENSES.length());
            boolean activate = path.startsWith(ACTIVATE);
            String key = activate ? path.substring(ACTIVATE.length()) : path;
            String[] license = licenses.get(key);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Only the "Basic " prefix is checked, so any credentials pass, whereas the real
            // licence API checks them before answering.
            if (authorization == null || !authorization.startsWith("Basic ")) {
                answer(exchange, 401, error("Basic authorization required"));
            } else if (license == null) {
                answer(exchange, 404, error("Unknown license key: " + key));
            } else if (activate) {
                answer(exchange, 403, error("Activation refused for license key: " + key));
            } else {
                answer(exchange, 200, "{\"success\":true,\"data\":{\"licenseKey\":\"" + key + "\",\"times_activated\":"
                        + license[0] + ",\"activations_limit\":" + license[1] + "}}");
            }
        });
        server.start();
        return server;
    }

    private static String error(String message) {
        return "{\"success\":false,\"message\":\"" + message + "\"}";
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        String[] keys = new String[args.length - 1];
        System.arraycopy(args, 1, keys, 0, keys.length);
        HttpServer server = start(Integer.parseInt(args[0]), keys);
        System.out.println("Licence server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
