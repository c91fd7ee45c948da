/*
 * Each instance owns one HttpServer, started in the constructor and shut by stop() without waiting
 * for open exchanges. Callers must call stop(), or the server keeps running and its port stays
 * bound.
 */
package com.dradazo.gbrowser.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the project-info service, written from the client's side of its protocol (ProjectInfoApi), on a
 * free 127.0.0.1 port. GET /index.php answers status code 2000. GET /v2/app.php takes
 * b = base64url(JSON mechanism).base64url(JSON projectname).base64url(JSON timestamp).md5(sorted "key=value&"
 * string + salt) and the appcsrf header md5(time window + "5566"), this window or a neighbouring one; it answers
 * 403 when either does not check out, else the project's info from dataDir/projectname.json (404 when none).
 */
public class ProjectInfoServer {
    private static final String SALT = "YOUR_API_SALT";
    private static final String CSRF_SALT = "5566";

    private final HttpServer server;
    private final File dataDir;

    public ProjectInfoServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/index.php", exchange -> answer(exchange, 200, "{\"status\":\"{\\\"code\\\":2000}\"}"));
        server.createContext("/v2/app.php", this::answerInfo);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answerInfo(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String[] parts = query == null || !query.startsWith("b=") ? new String[0] : query.substring(2).split("\\.");
        Map<String, String> params = new TreeMap<>();
        try {
            params.put("mechanism", decode(parts[0]));
            params.put("projectname", decode(parts[1]));
            params.put("timestamp", decode(parts[2]));
        } catch (RuntimeException e) {
            answer(exchange, 403, "{}");
            return;
        }
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            signed.append(signed.length() == 0 ? "" : "&").append(param.getKey()).append('=').append(param.getValue());
        }
        if (parts.length != 4 || !md5(signed + SALT).equals(parts[3])
                || !csrfChecks(exchange.getRequestHeaders().getFirst("appcsrf"))) {
            answer(exchange, 403, "{}");
            return;
        }
        File info = new File(dataDir, params.get("projectname") + ".json");
        if (!info.isFile()) {
            answer(exchange, 404, "{}");
            return;
        }
        answer(exchange, 200, Files.readString(info.toPath()));
    }

    private static boolean csrfChecks(String appcsrf) {
        long window = Math.round(System.currentTimeMillis() / 1E06);
        for (long w = window - 1; w <= window + 1; w++) {
            if (md5(w + CSRF_SALT).equals(appcsrf)) {
                return true;
            }
        }
        return false;
    }

    private static String decode(String part) {
        String json = new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8);
        return new Gson().fromJson(json, String.class);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
