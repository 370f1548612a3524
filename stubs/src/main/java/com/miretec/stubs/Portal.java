package com.miretec.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A small working replacement for the third-party fire-watch portal that 003_demo logs in to and
 * proxies (the fixed address 003 names is pointed here by its settings). Accounts, alarms and
 * pictures come from portal.json; sessions live in memory.
 * <ul>
 * <li>GET /bic/login/data: the values handed out before login (codeId, salt, pwEncrypt, userType,
 * vCode), each codeId good for one login within five minutes</li>
 * <li>POST /bic/login, form userName, password (sha256 hex of salt + password when pwEncrypt is
 * "1"), serviceUrl, imageCode (= vCode), codeId, userType, lang: sets the SESSION cookie (path /)</li>
 * <li>GET /bforestfire/index: the portal's entry page; sets a BFSESSION cookie (path /bforestfire)
 * that carries the login of the SESSION cookie sent with it, if any</li>
 * <li>GET /bforestfire/v1/alarms?pageNo&amp;pageSize&amp;level, POST the same as a JSON or form body:
 * alarms, paged and filtered; GET /bforestfire/v1/picture/preview?picUrl=: the picture's bytes.
 * Both need a logged-in session, else 401.</li>
 * </ul>
 */
public final class Portal {

    private static final Logger log = LoggerFactory.getLogger(Portal.class);
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long CODE_LIFE = 300_000;

    private final JsonNode data;
    /** Login data handed out and not yet used, by codeId. */
    private final Map<String, ObjectNode> pending = new ConcurrentHashMap<>();
    /** Session id to the account's userName; "" for a session nobody logged in to. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    private Portal(JsonNode data) {
        this.data = data;
    }

    public static HttpServer start(int port) throws IOException {
        try (InputStream in = Portal.class.getResourceAsStream("/portal.json")) {
            return Stubs.serve(port, "portal", new Portal(JSON.readTree(in))::handle);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = Stubs.parse(ex.getRequestURI().getRawQuery());
            byte[] body = Stubs.read(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if ("POST".equals(method) && type.startsWith("application/x-www-form-urlencoded")) {
                p.putAll(Stubs.parse(new String(body, StandardCharsets.UTF_8)));
            } else if ("POST".equals(method) && type.contains("json")) {
                if (body.length > 0) {
                    JSON.readTree(body).fields().forEachRemaining(e -> p.put(e.getKey(), e.getValue().asText()));
                }
            } else if (!"GET".equals(method)) {
                Stubs.answer(ex, "POST".equals(method) ? 415 : 405, Stubs.error("415", "GET, or POST with a JSON or form body"));
                return;
            }
            if ("/bic/login/data".equals(path)) {
                loginData(ex, p);
            } else if ("/bic/login".equals(path) && "POST".equals(method)) {
                login(ex, p);
            } else if ("/bforestfire/index".equals(path)) {
                entry(ex);
            } else if (!path.startsWith("/bforestfire/v1/")) {
                Stubs.answer(ex, 404, Stubs.error("404", "no such page: " + path));
            } else if (user(ex).isEmpty()) {
                Stubs.answer(ex, 401, Stubs.error("401", "not logged in"));
            } else if ("/bforestfire/v1/alarms".equals(path)) {
                alarms(ex, p);
            } else if ("/bforestfire/v1/picture/preview".equals(path) && data.path("pictures").has(p.get("picUrl"))) {
                ex.getResponseHeaders().set("Content-Type", "image/png");
                Stubs.send(ex, 200, Base64.getDecoder().decode(data.path("pictures").path(p.get("picUrl")).asText()));
            } else {
                Stubs.answer(ex, 404, Stubs.error("404", "not found: " + path));
            }
        } catch (IOException e) {
            Stubs.answer(ex, 400, Stubs.error("400", "malformed body"));
        } catch (RuntimeException e) {
            log.error("portal stand-in failed on {}", ex.getRequestURI(), e);
            Stubs.answer(ex, 500, Stubs.error("500", String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    private void loginData(HttpExchange ex, Map<String, String> p) throws IOException {
        ObjectNode login = JSON.createObjectNode().put("msg", "success").put("code", "0")
                .put("codeId", random(16)).put("salt", random(8)).put("pwEncrypt", "1")
                .put("userType", p.getOrDefault("userType", "0"))
                .put("vCode", String.valueOf(1000 + RANDOM.nextInt(9000)))
                .put("expires", System.currentTimeMillis() + CODE_LIFE);
        pending.put(login.get("codeId").asText(), login);
        Stubs.answer(ex, 200, login.deepCopy().without("expires"));
    }

    private void login(HttpExchange ex, Map<String, String> p) throws IOException {
        ObjectNode given = pending.remove(String.valueOf(p.get("codeId")));
        JsonNode account = null;
        for (JsonNode a : data.path("accounts")) {
            if (a.path("userName").asText().equals(p.get("userName"))) {
                account = a;
            }
        }
        String message = null;
        if (given == null || given.path("expires").asLong() < System.currentTimeMillis()) {
            message = "unknown, used or expired codeId";
        } else if (!given.path("vCode").asText().equals(p.get("imageCode"))) {
            message = "wrong image code";
        } else if (account == null || !account.path("userType").asText().equals(p.getOrDefault("userType", "0"))
                || !sha256(given.path("salt").asText() + account.path("password").asText()).equals(p.get("password"))) {
            message = "wrong user name or password";
        }
        if (message != null) {
            Stubs.answer(ex, 401, Stubs.error("1", message));
            return;
        }
        String id = random(16);
        sessions.put(id, account.path("userName").asText());
        ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + id + "; Path=/; HttpOnly");
        ObjectNode result = JSON.createObjectNode().put("userName", account.path("userName").asText())
                .put("serviceUrl", p.get("serviceUrl"));
        log.info("portal login of {}", p.get("userName"));
        Stubs.answer(ex, 200, Stubs.ok(result));
    }

    private void entry(HttpExchange ex) throws IOException {
        String user = user(ex);
        String id = random(16);
        sessions.put(id, user);
        ex.getResponseHeaders().add("Set-Cookie", "BFSESSION=" + id + "; Path=/bforestfire; HttpOnly");
        ex.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
        String who = user.isEmpty() ? "访客" : user;
        Stubs.send(ex, 200, ("<html><head><meta charset=\"UTF-8\"><title>火情监测</title></head><body><p>火情监测门户："
                + who + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void alarms(HttpExchange ex, Map<String, String> p) throws IOException {
        int pageNo = Integer.parseInt(p.getOrDefault("pageNo", "1"));
        int pageSize = Integer.parseInt(p.getOrDefault("pageSize", "10"));
        if (pageNo < 1 || pageSize < 1) {
            Stubs.answer(ex, 400, Stubs.error("400", "pageNo and pageSize must be >= 1"));
            return;
        }
        List<JsonNode> all = new ArrayList<>();
        for (JsonNode alarm : data.path("alarms")) {
            if (p.get("level") == null || alarm.path("level").asText().equals(p.get("level"))) {
                all.add(alarm);
            }
        }
        ObjectNode page = JSON.createObjectNode().put("total", all.size()).put("pageNo", pageNo).put("pageSize", pageSize);
        ArrayNode list = page.putArray("list");
        long start = (long) (pageNo - 1) * pageSize;
        for (long i = start; i < Math.min(all.size(), start + pageSize); i++) {
            list.add(all.get((int) i));
        }
        Stubs.answer(ex, 200, Stubs.ok(page));
    }

    /** The account of the request's BFSESSION or SESSION cookie, "" when neither is logged in. */
    private String user(HttpExchange ex) {
        Map<String, String> cookies = new HashMap<>();
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                cookies.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        for (String name : new String[]{"BFSESSION", "SESSION"}) {
            String user = sessions.getOrDefault(String.valueOf(cookies.get(name)), "");
            if (!user.isEmpty()) {
                return user;
            }
        }
        return "";
    }

    static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
