package com.miretec.stubs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A plain stand-in for the sign-on service (an OAuth 2.0 authorization-code server) that the sign-on
 * library talks to; not a rebuilt product. It serves the login form, the token, check_token,
 * user-info and revocation endpoints, the auditing strategies and records and the external-users
 * sync for the clients and accounts of signon.json, keeping tokens, codes, pushed users and records
 * in memory. System property stubs.signon.expires sets the access token life in seconds (default
 * 3600); refresh tokens live ten times as long, codes five minutes.
 */
public final class SignOnServer {

    private static final Logger log = LoggerFactory.getLogger(SignOnServer.class);
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final JsonNode data;
    private final long life = Long.getLong("stubs.signon.expires", 3600) * 1000;
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> access = new ConcurrentHashMap<>();
    private final Map<String, Grant> refresh = new ConcurrentHashMap<>();
    private final Map<String, Map<String, JsonNode>> synced = new ConcurrentHashMap<>();
    private final List<JsonNode> records = new CopyOnWriteArrayList<>();

    /** A code or a token pair: the client, the account (null for a client token), until when it lives. */
    private static final class Grant {
        final String client, user, scope;
        String redirectUri, accessToken, refreshToken;
        long expires;

        Grant(String client, String user, String scope) {
            this.client = client;
            this.user = user;
            this.scope = scope;
        }
    }

    /** An error answer: status and OAuth error code. */
    private static final class Refusal extends RuntimeException {
        final int status;
        final String error;

        Refusal(int status, String error, String description) {
            super(description);
            this.status = status;
            this.error = error;
        }
    }

    private SignOnServer(JsonNode data) {
        this.data = data;
    }

    public static HttpServer start(int port) throws IOException {
        try (InputStream in = SignOnServer.class.getResourceAsStream("/signon.json")) {
            return Stubs.serve(port, "signon", new SignOnServer(JSON.readTree(in))::handle);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = Stubs.read(ex.getRequestBody());
            Map<String, String> p = Stubs.parse(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                Stubs.parse(new String(body, StandardCharsets.UTF_8)).forEach(p::putIfAbsent);
            }
            Object answer = route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath(), p, body);
            if (answer != null) {
                send(ex, 200, answer);
            }
        } catch (Refusal e) {
            send(ex, e.status, map("error", e.error, "error_description", e.getMessage()));
        } catch (JsonProcessingException e) {
            send(ex, 400, map("error", "invalid_request", "error_description", e.getOriginalMessage()));
        } catch (Exception e) {
            log.error("sign-on stand-in failed on {}", ex.getRequestURI(), e);
            send(ex, 500, map("error", "server_error", "error_description", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /** The answer to send with status 200; null when already sent; a Refusal for an error. */
    private Object route(HttpExchange ex, String method, String path, Map<String, String> p, byte[] body)
            throws IOException {
        switch (path) {
            case "/login":
                return login(ex, p, "POST".equals(method));
            case "/api/login/oauth/token":
                // This stub accepts a token request with any HTTP method and also takes parameters
                // from the query string, where query values win over body values. The OAuth 2.0
                // standard requires POST with the parameters in a form-encoded body.
                return token(clientId(ex, p), p);
            case "/api/login/oauth/check_token":
                clientId(ex, p);
                Grant grant = live(p.get("token"));
                return grant == null ? map("active", false)
                        : map("active", true, "client_id", grant.client, "user_name", grant.user);
            case "/api/login/user-info":
                return userInfo(live(bearer(ex)));
            case "/logout":
                return map("revoked", revoke(clientId(ex, p), p.get("token")));
            case "/api/data/auditing-strategies/fetch":
                String caller = caller(ex, p);
                if (!caller.equals(p.getOrDefault("client", caller))) {
                    throw new Refusal(403, "unauthorized_client", "strategies of another client");
                }
                return find("clients", "clientId", caller).path("strategies");
            case "/api/auditing/auditing":
                return "POST".equals(method) ? audit(ex, body) : records;
            case "/api/data/external-users/sync":
                if (!"PUT".equals(method)) {
                    throw new Refusal(405, "invalid_request", "PUT the users");
                }
                return sync(caller(ex, p), body);
            default:
                throw new Refusal(404, "not_found", path);
        }
    }

    /** The form (again, with an error, after a wrong password), or a 302 to the callback with a code. */
    private String login(HttpExchange ex, Map<String, String> p, boolean submit) throws IOException {
        JsonNode client = find("clients", "clientId", p.get("client_id"));
        String redirectUri = p.get("redirect_uri");
        if (client == null || !"code".equals(p.get("response_type")) || redirectUri == null
                || !redirectUri.startsWith(client.path("localUrl").asText())) {
            // For a known client with a matching redirect_uri, a response_type other than code
            // gets a 400 answer here. The OAuth 2.0 standard instead redirects to the redirect_uri
            // with error=unsupported_response_type.
            throw new Refusal(400, "invalid_request", "unknown client, no code response_type or foreign redirect_uri");
        }
        JsonNode account = find("accounts", "username", p.get("username"));
        if (!submit || account == null || !account.path("password").asText().equals(p.get("password"))) {
            StringBuilder hidden = new StringBuilder();
            for (String name : new String[]{"client_id", "response_type", "scope", "state", "redirect_uri"}) {
                if (p.get(name) != null) {
                    hidden.append(String.format("<input type=\"hidden\" name=\"%s\" value=\"%s\">", name, esc(p.get(name))));
                }
            }
            return String.format("<html><head><meta charset=\"UTF-8\"><title>登录</title></head><body>%s"
                    + "<form method=\"post\" action=\"/login\">%s<p>用户名 <input name=\"username\"></p>"
                    + "<p>密码 <input type=\"password\" name=\"password\"></p><button>登录</button></form></body></html>",
                    submit ? "<p>用户名或密码错误</p>" : "", hidden);
        }
        Grant code = new Grant(p.get("client_id"), account.path("username").asText(), p.getOrDefault("scope", "client"));
        code.redirectUri = redirectUri;
        code.expires = System.currentTimeMillis() + 300_000;
        String value = random();
        codes.put(value, code);
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + enc(value)
                + (p.get("state") == null ? "" : "&state=" + enc(p.get("state")));
        log.info("login of {} for {}, redirect {}", code.user, code.client, location);
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
        return null;
    }

    private Map<String, Object> token(String clientId, Map<String, String> p) {
        String grantType = String.valueOf(p.get("grant_type"));
        Grant old;
        switch (grantType) {
            case "authorization_code":
                // A reused code is only refused here, because its first use removed it. The OAuth
                // 2.0 standard says the server should also revoke the tokens already issued from
                // that code.
                old = codes.remove(String.valueOf(p.get("code")));
                String redirectUri = p.get("redirect_uri");
                // This stub accepts a token request that has no redirect_uri. The OAuth 2.0
                // standard requires one, identical to the authorization request's, whenever that
                // request carried one, as every login here does.
                if (old == null || !old.client.equals(clientId) || old.expires < System.currentTimeMillis()
                        || (redirectUri != null && !redirectUri.equals(old.redirectUri))) {
                    throw new Refusal(400, "invalid_grant", "unknown, used or expired code, or another redirect_uri");
                }
                return issue(new Grant(clientId, old.user, old.scope));
            case "refresh_token":
                old = refresh.get(String.valueOf(p.get("refresh_token")));
                if (old == null || !old.client.equals(clientId) || old.expires + 9 * life < System.currentTimeMillis()) {
                    throw new Refusal(400, "invalid_grant", "unknown or expired refresh token");
                }
                kill(old);
                // This stub ignores a scope parameter on a refresh request and keeps the old
                // scope, whereas the OAuth 2.0 standard lets the client ask for a narrower one.
                return issue(new Grant(clientId, old.user, old.scope));
            case "client_credentials":
                return issue(new Grant(clientId, null, p.getOrDefault("scope", "client")));
            default:
                throw new Refusal(400, "unsupported_grant_type", grantType);
        }
    }

    private Map<String, Object> issue(Grant grant) {
        grant.accessToken = random();
        grant.expires = System.currentTimeMillis() + life;
        access.put(grant.accessToken, grant);
        Map<String, Object> answer = map("access_token", grant.accessToken, "token_type", "bearer");
        if (grant.user != null) {
            grant.refreshToken = random();
            refresh.put(grant.refreshToken, grant);
            answer.put("refresh_token", grant.refreshToken);
        }
        answer.put("expires_in", life / 1000);
        answer.put("scope", grant.scope);
        if (grant.user != null) {
            answer.put("user_id", find("accounts", "username", grant.user).path("id").asText());
        }
        log.info("token for client {} user {}", grant.client, grant.user);
        return answer;
    }

    private Map<String, Object> userInfo(Grant grant) {
        if (grant == null || grant.user == null) {
            throw new Refusal(401, "invalid_token", "no live user token");
        }
        JsonNode account = find("accounts", "username", grant.user);
        Map<String, Object> info = new LinkedHashMap<>();
        for (String field : new String[]{"id", "name", "username", "phone", "organizations"}) {
            info.put(field, account.get(field));
        }
        JsonNode local = synced.getOrDefault(grant.client, new HashMap<>()).get(grant.user);
        if (local == null) {
            // not pushed: ask the client app for its users
            String url = find("clients", "clientId", grant.client).path("localUrl").asText() + "/oauth/users";
            try {
                URLConnection connection = new URL(url).openConnection();
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(10000);
                for (JsonNode user : JSON.readTree(connection.getInputStream())) {
                    local = grant.user.equals(user.path("username").asText()) ? user : local;
                }
            } catch (IOException e) {
                log.warn("no users from {}: {}", url, e.toString());
            }
        }
        info.put("localUser", local);
        return info;
    }

    private boolean revoke(String clientId, String token) {
        Grant grant = token == null ? null : access.containsKey(token) ? access.get(token) : refresh.get(token);
        if (grant == null || !grant.client.equals(clientId)) {
            return false;
        }
        kill(grant);
        log.info("revoked token of client {} user {}", grant.client, grant.user);
        return true;
    }

    private Object audit(HttpExchange ex, byte[] body) throws IOException {
        Grant grant = live(bearer(ex));
        if (grant == null) {
            throw new Refusal(401, "invalid_token", "no live token");
        }
        JsonNode record = body.length == 0 ? null : JSON.readTree(body);
        if (record == null || !record.isObject()) {
            throw new Refusal(400, "invalid_request", "POST an auditing record as a JSON object");
        }
        ((ObjectNode) record).put("client", grant.client).put("username", grant.user)
                .put("type", ex.getRequestHeaders().getFirst("Type")).put("time", System.currentTimeMillis());
        records.add(record);
        log.info("auditing record {}", record);
        return map("success", true);
    }

    private Object sync(String clientId, byte[] body) throws IOException {
        JsonNode users = body.length == 0 ? null : JSON.readTree(body);
        if (users == null || !users.isArray()) {
            throw new Refusal(400, "invalid_request", "PUT a JSON list of users");
        }
        Map<String, JsonNode> kept = synced.computeIfAbsent(clientId, k -> new ConcurrentHashMap<>());
        users.forEach(user -> kept.put(user.path("username").asText(), user));
        log.info("client {} pushed {} users, {} kept", clientId, users.size(), kept.size());
        return map("success", true);
    }

    private void kill(Grant grant) {
        access.remove(grant.accessToken);
        if (grant.refreshToken != null) {
            refresh.remove(grant.refreshToken);
        }
    }

    private Grant live(String token) {
        Grant grant = token == null ? null : access.get(token);
        return grant != null && grant.expires > System.currentTimeMillis() ? grant : null;
    }

    /** The client of a live Bearer token, else the client that authenticates by Basic or parameters. */
    private String caller(HttpExchange ex, Map<String, String> p) {
        Grant grant = live(bearer(ex));
        return grant != null ? grant.client : clientId(ex, p);
    }

    private String clientId(HttpExchange ex, Map<String, String> p) {
        String id = p.get("client_id");
        String secret = p.get("client_secret");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8)
                    .split(":", 2);
            id = pair[0];
            // The id and secret from the Basic header are used as decoded from Base64, with no
            // form-URL decoding. The OAuth 2.0 standard form-encodes both before Base64, so values
            // with escaped characters would not match here.
            secret = pair.length > 1 ? pair[1] : "";
        }
        JsonNode client = find("clients", "clientId", id);
        if (client == null || !client.path("clientSecret").asText().equals(secret)) {
            throw new Refusal(401, "invalid_client", "bad client id or secret");
        }
        return id;
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
    }

    private JsonNode find(String list, String key, String value) {
        for (JsonNode node : data.path(list)) {
            if (node.path(key).asText().equals(value)) {
                return node;
            }
        }
        return null;
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** A String is sent as an HTML page, anything else as JSON. */
    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        boolean page = body instanceof String;
        byte[] bytes = page ? ((String) body).getBytes(StandardCharsets.UTF_8) : JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", (page ? "text/html" : "application/json") + ";charset=UTF-8");
        Stubs.send(ex, status, bytes);
    }

    private static String random() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String enc(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String esc(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
