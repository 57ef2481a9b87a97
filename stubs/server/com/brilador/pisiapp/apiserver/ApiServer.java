/*
 * Every request passes through handle, which reads the whole body first so the signature can hash
 * it, and checks an Authorization header when one is present, where a bad one ends in 401 before
 * routing; it then routes by method and raw path, and a RuntimeException anywhere, such as
 * malformed JSON, becomes a 400 with its message. Registered secrets and ratings live only in
 * memory, so they are lost when the process ends. Ratings merge into a place's stored average: a
 * place at 4.0 from 3 ratings plus one device's 1 gives (12 + 1) / 4 = 3.25 over 4. Each answer
 * goes through send, which logs it in requests before writing the JSON.
 */
package com.brilador.pisiapp.apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's API server, which can't be had: a small working replacement on this
 * machine's loopback, built from the app's own calls. It registers devices with the API key,
 * serves the places of places.json (kept beside it) with the server's time in Unix seconds, and
 * keeps one rating per device and place, for requests signed as AuthenticationInterceptor signs
 * them. Run by hand: java -cp <test class path> com.brilador.pisiapp.apiserver.ApiServer PORT KEY
 */
public class ApiServer {
    private static final Pattern RATING_PATH = Pattern.compile("/places/([^/]+)/rating");
    private static final Pattern AUTHORIZATION = Pattern.compile(
            "Credential=([^,]+), SignedHeaders=host;x-timestamp;x-mkkp-pisiapp-version, Signature=([0-9a-f]+)");

    private final String apiKey;
    private final HttpServer server;
    private final Map<String, JsonObject> places = new HashMap<>();
    private final JsonArray placeList;
    /** device id to secret key */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    /** place id to its ratings, by device id */
    private final Map<String, Map<String, Integer>> ratings = new ConcurrentHashMap<>();
    /** "METHOD path[ signed] status" of each request answered, for whoever watches the server */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public ApiServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        try (InputStream in = ApiServer.class.getResourceAsStream("/places.json")) {
            placeList = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
        }
        for (JsonElement place : placeList)
            places.put(place.getAsJsonObject().get("id").getAsString(), place.getAsJsonObject());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public ApiServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public List<String> requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String device = null;
            if (exchange.getRequestHeaders().getFirst("Authorization") != null) {
                device = verifySignature(exchange, body);
                if (device == null) {
                    send(exchange, 401, error("bad signature"));
                    return;
                }
            }
            Matcher rating = RATING_PATH.matcher(path);
            if (method.equals("POST") && path.equals("/devices")) {
                register(exchange);
            } else if (method.equals("GET") && path.equals("/places")) {
                JsonArray list = new JsonArray();
                for (JsonElement place : placeList)
                    list.add(withRatings(place.getAsJsonObject()));
                JsonObject answer = new JsonObject();
                answer.add("places", list);
                answer.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                send(exchange, 200, answer);
            } else if (method.equals("POST") && rating.matches()) {
                rate(exchange, device, rating.group(1), body);
            } else {
                send(exchange, 404, error("not found"));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    private void register(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null || !query.equals("api_key=" + apiKey)) {
            send(exchange, 403, error("wrong api key"));
            return;
        }
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        JsonObject credentials = new JsonObject();
        credentials.addProperty("deviceId", UUID.randomUUID().toString());
        credentials.addProperty("secretKey", hex(secret));
        devices.put(credentials.get("deviceId").getAsString(), credentials.get("secretKey").getAsString());
        JsonObject answer = new JsonObject();
        answer.add("credentials", credentials);
        send(exchange, 200, answer);
    }

    private void rate(HttpExchange exchange, String device, String placeId, byte[] body) throws IOException {
        if (device == null) {
            send(exchange, 401, error("signature needed"));
            return;
        }
        JsonObject place = places.get(placeId);
        if (place == null) {
            send(exchange, 404, error("unknown place"));
            return;
        }
        int value = new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("rating").getAsInt();
        if (value < 1 || value > 5) {
            send(exchange, 400, error("rating must be 1 to 5"));
            return;
        }
        ratings.computeIfAbsent(placeId, id -> new ConcurrentHashMap<>()).put(device, value);
        send(exchange, 200, withRatings(place));
    }

    /**
     * The place with the devices' ratings added to its average and count.
     */
    private JsonObject withRatings(JsonObject place) {
        JsonObject copy = place.deepCopy();
        Map<String, Integer> own = ratings.get(place.get("id").getAsString());
        if (own != null && !own.isEmpty()) {
            int count = place.get("ratingCount").getAsInt();
            double sum = place.get("rating").getAsDouble() * count;
            for (int value : own.values())
                sum += value;
            count += own.size();
            copy.addProperty("rating", sum / count);
            copy.addProperty("ratingCount", count);
        }
        return copy;
    }

    /**
     * Rebuilds the canonical request that AuthenticationInterceptor signs and checks its HMAC with
     * the device's secret. Returns the device id, or null when the signature does not hold.
     */
    private String verifySignature(HttpExchange exchange, byte[] body) {
        Matcher authorization = AUTHORIZATION.matcher(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!authorization.matches())
            return null;
        String secret = devices.get(authorization.group(1));
        String timestamp = exchange.getRequestHeaders().getFirst("x-timestamp");
        String version = exchange.getRequestHeaders().getFirst("x-mkkp-pisiapp-version");
        if (secret == null || timestamp == null || version == null)
            return null;
        String query = exchange.getRequestURI().getRawQuery();
        String path = exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
        try {
            String bodyHash = body.length == 0 ? "" : hex(MessageDigest.getInstance("SHA-256").digest(body));
            String canonicalRequest = exchange.getRequestMethod() + "\n" + path + "\n\n"
                    + "host:" + exchange.getRequestHeaders().getFirst("Host") + "\nx-timestamp:" + timestamp
                    + "\nx-mkkp-pisiapp-version:" + version + "\n"
                    + "\nhost;x-timestamp;x-mkkp-pisiapp-version\n" + bodyHash;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal(canonicalRequest.getBytes(StandardCharsets.UTF_8));
            boolean valid = MessageDigest.isEqual(hex(expected).getBytes(StandardCharsets.US_ASCII),
                    authorization.group(2).getBytes(StandardCharsets.US_ASCII));
            return valid ? authorization.group(1) : null;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
            text.append(String.format("%02x", b));
        return text.toString();
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", message);
        return answer;
    }

    private void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
                + (exchange.getRequestHeaders().containsKey("Authorization") ? " signed " : " ") + status);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new ApiServer(Integer.parseInt(args[0]), args[1]).start();
        System.out.println("API stand-in listening on http://127.0.0.1:" + args[0] + "/");
    }
}
