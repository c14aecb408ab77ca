package com.belrevan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the UniKey server, which can't be had here: it answers the SDK's six paths on
 * 127.0.0.1 and keeps its plugins in memory. The port 0 takes any free one.
 */
public final class UniKeyServer {
    public final Map<String, String> keys = new ConcurrentHashMap<>();
    /** appSign and appHash of each plugin's app, as given at apply. */
    private final Map<String, String> apps = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public UniKeyServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> request = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            request.put(nameValue[0], URLDecoder.decode(nameValue[nameValue.length - 1], UTF_8));
        }
        String path = exchange.getRequestURI().getPath().substring(1);
        String id = request.getOrDefault("id", "");
        String key = keys.get(id);
        String app = request.get("appSign") + " " + request.get("appHash");
        String answer = null;
        if (path.equals("apply")) {
            id = Long.toHexString(random.nextLong());
            keys.put(id, randomBase64(32));
            apps.put(id, app);
            answer = "id=" + id + "&key=" + URLEncoder.encode(keys.get(id), UTF_8);
        } else if (path.equals("exist")) {
            answer = "exist=" + (key != null);
        } else if (key != null && path.equals("delete")) {
            keys.remove(id);
            answer = "deleted=true";
        } else if (key != null && path.equals("checkServer")) {
            answer = "mac=" + URLEncoder.encode(mac(key, request.get("nonce")), UTF_8);
        } else if (key != null && path.equals("checkApp")) {
            answer = "result=" + app.equals(apps.get(id));
        } else if (key != null && path.equals("sessionKey")) {
            answer = "salt=" + URLEncoder.encode(randomBase64(16), UTF_8);
        }
        byte[] body = (answer == null ? "unknown id or path" : answer).getBytes(UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String randomBase64(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String mac(String key, String nonce) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Base64.getDecoder().decode(key), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(Base64.getDecoder().decode(nonce)));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
