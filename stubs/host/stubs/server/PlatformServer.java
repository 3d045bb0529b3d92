// Stand-in for the alert platform's server: a small HTTPS server on localhost, written from the
// app's calls. It checks user names, passwords and tokens, issues tokens with their expiry, stores
// what it is sent (readable back with a GET on the same path) and answers regions and alerts from
// the data file it is started with.
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PlatformServer {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpsServer server;
    /** users: name to {password, user}; regions: the active alerts; alerts: id to details; expiresIn: token life in ms. */
    private final JsonNode data;
    private final Map<String, ObjectNode> users = new ConcurrentHashMap<>();
    /** Token to [user name, expiry in epoch ms]. */
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<>();
    /** What the app posted, by path without the query. */
    private final Map<String, List<JsonNode>> posted = new ConcurrentHashMap<>();

    /**
     * Starts serving on localhost:port (0 picks a free port) with the certificate in keyStore
     * (PKCS12, password "changeit").
     */
    public PlatformServer(int port, File dataFile, File keyStore) throws Exception {
        data = JSON.readTree(dataFile);
        data.path("users").fields().forEachRemaining(e -> users.put(e.getKey(), (ObjectNode) e.getValue().get("user").deepCopy()));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** "localhost:PORT", the host an account carries. */
    public String host() {
        return "localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What the app posted to a path (no query), oldest first. */
    public List<JsonNode> posted(String path) {
        return posted.getOrDefault(path, List.of());
    }

    /** The user record as the server now holds it. */
    public JsonNode user(String name) {
        return users.get(name);
    }

    /** Makes every issued token expire, as time passing would. */
    public void expireTokens() {
        tokens.values().forEach(t -> t[1] = 0L);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            String method = exchange.getRequestMethod();
            String[] parts = path.split("/");
            byte[] body = exchange.getRequestBody().readAllBytes();
            // parts: "", service, account, "realms", realm, ...
            if (parts.length < 5 || !"realms".equals(parts[3])) {
                send(exchange, 404, null);
                return;
            }
            String service = parts[1];
            if (service.equals("auth") && parts.length == 6 && parts[5].equals("token") && method.equals("POST")) {
                JsonNode request = JSON.readTree(body);
                JsonNode user = data.path("users").path(request.path("username").asText());
                if (user.isMissingNode() || !user.path("password").asText().equals(request.path("password").asText())) {
                    send(exchange, 401, JSON.createObjectNode().put("message", "invalid credentials"));
                    return;
                }
                String token = UUID.randomUUID().toString();
                long expiresIn = data.path("expiresIn").asLong(3600000);
                tokens.put(token, new Object[]{request.path("username").asText(), System.currentTimeMillis() + expiresIn});
                send(exchange, 200, JSON.createObjectNode().put("access_token", token).put("expires_in", expiresIn));
                return;
            }
            if (!validToken(uri.getQuery())) {
                send(exchange, 403, JSON.createObjectNode().put("message", "unknown or expired token"));
                return;
            }
            String rest = String.join("/", java.util.Arrays.copyOfRange(parts, 5, parts.length));
            if (service.equals("authadmin") && parts.length == 7 && parts[5].equals("users")) {
                ObjectNode user = users.get(parts[6]);
                if (user == null) {
                    send(exchange, 404, null);
                } else if (method.equals("GET")) {
                    send(exchange, 200, JSON.createObjectNode().set("user", user));
                } else if (method.equals("PUT")) {
                    JsonNode sent = JSON.readTree(body).path("user");
                    users.put(parts[6], (ObjectNode) sent);
                    send(exchange, 200, null);
                } else {
                    send(exchange, 405, null);
                }
            } else if (service.equals("locate") && rest.equals("regions") && method.equals("GET")) {
                send(exchange, 200, data.path("regions"));
            } else if (service.equals("locate") && parts.length == 7 && parts[5].equals("alerts") && method.equals("GET")) {
                JsonNode alert = data.path("alerts").path(parts[6]);
                send(exchange, alert.isMissingNode() ? 404 : 200, alert.isMissingNode() ? null : alert);
            } else if ((service.equals("docs") && parts.length == 6) || (service.equals("locate") && rest.equals("locations"))) {
                if (method.equals("POST")) {
                    posted.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(JSON.readTree(body));
                    send(exchange, 200, JSON.createObjectNode().put("uri", path + "/" + posted.get(path).size()));
                } else if (method.equals("GET")) {
                    ArrayNode list = JSON.createArrayNode();
                    posted(path).forEach(list::add);
                    send(exchange, 200, list);
                } else {
                    send(exchange, 405, null);
                }
            } else {
                send(exchange, 404, null);
            }
        } catch (Exception e) {
            send(exchange, 500, JSON.createObjectNode().put("message", String.valueOf(e)));
        }
    }

    private boolean validToken(String query) {
        if (query == null) {
            return false;
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith("access_token=")) {
                Object[] token = tokens.get(pair.substring("access_token=".length()));
                return token != null && (long) token[1] > System.currentTimeMillis();
            }
        }
        return false;
    }

    /** A null body answers with no content, as the user update does. */
    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Start: PORT DATA_FILE [KEY_STORE]; serves until stopped. */
    public static void main(String[] args) throws Exception {
        PlatformServer server = new PlatformServer(Integer.parseInt(args[0]), new File(args[1]),
                new File(args.length > 2 ? args[2] : "target/server/server.p12"));
        System.out.println("Platform server stand-in on https://" + server.host());
    }
}
