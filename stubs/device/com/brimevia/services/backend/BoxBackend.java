package com.brimevia.services.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the box backend on this machine (127.0.0.1), on the JDK's HttpServer.
 * <ul>
 * <li>handshake (by the device-mac-address and device-serial-number headers) and refresh (by the
 * refresh-token header) hand out tokens: a JWT-shaped access token carrying the data file's
 * operator_id, and a refresh token, each with its expiry;</li>
 * <li>every other call needs a valid bearer token (401 else), but api/check/version and the files
 * it serves;</li>
 * <li>GET answers what the data file holds for the path (with its query, where it has one) under
 * "get" (the whole body), or what a
 * PUT or POST stored; PUT and POST store what they get and answer it, under "data" (a path ending
 * in /set stores it for the GET of the path without it); POST answers with the data file's "post"
 * entry where it has one; DELETE removes; uploads are kept in the folder's "uploads";</li>
 * <li>GET of a file in its folder serves the file, such as the OTA zips that the app downloads.</li>
 * </ul>
 * Paths are taken with or without the "v1/" of the library's newer APIs.
 */
public class BoxBackend {

    private static final Gson GSON = new Gson();

    private final File root;
    /** The data file's answers; null when only files are served. */
    private final JsonObject data;
    private final HttpServer server;
    private final Map<String, JsonElement> stored = new ConcurrentHashMap<>();
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Long> refreshTokens = new ConcurrentHashMap<>();
    /** Every request, as "METHOD path", in order. */
    public final java.util.List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The headers of the last request, by "METHOD path". */
    public final Map<String, com.sun.net.httpserver.Headers> headers = new ConcurrentHashMap<>();

    /** Serves the files of root only. Port 0 takes any free port. */
    public BoxBackend(File root, int port) throws IOException {
        this(root, null, port);
    }

    /** Serves the files of root and the API with the answers of dataFile. */
    public BoxBackend(File root, File dataFile, int port) throws IOException {
        this.root = root;
        this.data = dataFile == null ? null
                : JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** What a PUT or POST stored for the path (without "v1/"), or null. */
    public JsonElement stored(String path) {
        return stored.get(path);
    }

    /** Ends the validity of every access token handed out, as time would. */
    public void expireAccessTokens() {
        accessTokens.replaceAll((token, expiry) -> 0L);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "").replaceFirst("^v1/", "");
            requests.add(method + " " + path);
            headers.put(method + " " + path, exchange.getRequestHeaders());
            File file = new File(root, path).getCanonicalFile();
            if ("GET".equals(method) && file.isFile() && file.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), body);
                }
            } else if (data == null) {
                error(exchange, 404, "Not found: " + path, false);
            } else if (path.equals("handshake")) {
                handshake(exchange);
            } else if (path.equals("refresh")) {
                String token = exchange.getRequestHeaders().getFirst("refresh-token");
                Long expiry = token == null ? null : refreshTokens.remove(token);
                if (expiry == null || expiry < System.currentTimeMillis()) {
                    error(exchange, 401, "Invalid refresh token", false);
                } else {
                    tokens(exchange, UUID.randomUUID().toString());
                }
            } else if (!path.equals("api/check/version") && !authorized(exchange)) {
                error(exchange, 401, "Unauthorized", false);
            } else {
                api(exchange, method, path);
            }
        } finally {
            exchange.close();
        }
    }

    private void handshake(HttpExchange exchange) throws IOException {
        String mac = exchange.getRequestHeaders().getFirst("device-mac-address");
        String serial = exchange.getRequestHeaders().getFirst("device-serial-number");
        if (mac == null || mac.isEmpty() || serial == null || serial.isEmpty()) {
            error(exchange, 400, "Missing device identification", false);
        } else if (data.has("locked") && data.getAsJsonArray("locked").contains(GSON.toJsonTree(serial))) {
            error(exchange, 401, "Device locked", true);
        } else {
            tokens(exchange, serial);
        }
    }

    /** Hands out a new token pair, with the data file's lifetimes (seconds). */
    private void tokens(HttpExchange exchange, String id) throws IOException {
        long expiresIn = seconds("expires_in", 3600);
        long refreshExpiresIn = seconds("refresh_expires_in", 86400);
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", id);
        claims.addProperty("operator_id", data.has("operator_id") ? data.get("operator_id").getAsString() : "");
        claims.addProperty("exp", System.currentTimeMillis() / 1000 + expiresIn);
        Base64.Encoder base64 = Base64.getEncoder().withoutPadding();
        String accessToken = base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8))
                + "." + UUID.randomUUID();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, System.currentTimeMillis() + expiresIn * 1000);
        refreshTokens.put(refreshToken, System.currentTimeMillis() + refreshExpiresIn * 1000);
        JsonObject handshake = new JsonObject();
        handshake.addProperty("id", id);
        handshake.addProperty("token_type", "Bearer");
        handshake.addProperty("access_token", accessToken);
        handshake.addProperty("refresh_token", refreshToken);
        handshake.addProperty("expires_in", expiresIn);
        handshake.addProperty("refresh_expires_in", refreshExpiresIn);
        answer(exchange, 200, wrap(handshake));
    }

    private long seconds(String name, long otherwise) {
        return data.has(name) ? data.get(name).getAsLong() : otherwise;
    }

    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return false;
        Long expiry = accessTokens.get(header.substring("Bearer ".length()));
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private void api(HttpExchange exchange, String method, String path) throws IOException {
        JsonObject answers = data.has(method.toLowerCase()) ? data.getAsJsonObject(method.toLowerCase()) : new JsonObject();
        switch (method) {
            case "GET": {
                String query = exchange.getRequestURI().getQuery();
                String withQuery = query == null ? path : path + "?" + query;
                JsonElement answer = answers.has(withQuery) ? answers.get(withQuery)
                        : query == null && answers.has(path) ? answers.get(path)
                        : stored.containsKey(path) ? wrap(stored.get(path)) : null;
                if (answer == null) {
                    error(exchange, 404, "Not found: " + path, false);
                } else {
                    answer(exchange, 200, answer);
                }
                break;
            }
            case "PUT":
            case "POST": {
                byte[] body = exchange.getRequestBody().readAllBytes();
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                boolean upload = type != null && type.startsWith("multipart/");
                JsonElement received;
                if (upload) {
                    File kept = new File(root, "uploads/" + path.replace('/', '_') + "-" + System.nanoTime());
                    kept.getParentFile().mkdirs();
                    Files.write(kept.toPath(), body);
                    JsonObject keptFile = new JsonObject();
                    keptFile.addProperty("file", kept.getName());
                    keptFile.addProperty("size", body.length);
                    received = keptFile;
                } else {
                    received = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                }
                stored.put(path, received);
                if (path.endsWith("/set")) stored.put(path.substring(0, path.length() - "/set".length()), received);
                answer(exchange, 200, answers.has(path) ? answers.get(path) : upload ? received : wrap(received));
                break;
            }
            case "DELETE":
                stored.remove(path);
                exchange.sendResponseHeaders(200, -1);
                break;
            default:
                error(exchange, 400, "Unsupported method " + method, false);
        }
    }

    private static JsonObject wrap(JsonElement value) {
        JsonObject wrapped = new JsonObject();
        wrapped.add("data", value);
        return wrapped;
    }

    /** The box's error body: {"data": {"lock": ...}, "error": {"status": "401", "title": ...}}. */
    private static void error(HttpExchange exchange, int status, String title, boolean lock) throws IOException {
        JsonObject errorData = new JsonObject();
        errorData.addProperty("lock", lock);
        JsonObject error = new JsonObject();
        error.addProperty("status", String.valueOf(status));
        error.addProperty("title", title);
        JsonObject body = wrap(errorData);
        body.add("error", error);
        answer(exchange, status, body);
    }

    private static void answer(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
