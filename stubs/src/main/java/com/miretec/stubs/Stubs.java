package com.miretec.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.slf4j.LoggerFactory;

/**
 * Starts the three stand-ins this machine lacks: the sign-on server (8000), the camera platform (8001)
 * and the portal (8002). Ports may be changed with the system properties stubs.signon.port,
 * stubs.camera.port and stubs.portal.port.
 */
public final class Stubs {

    private Stubs() {
    }

    public static void main(String[] args) {
        int signOn = Integer.getInteger("stubs.signon.port", 8000);
        int camera = Integer.getInteger("stubs.camera.port", 8001);
        int portal = Integer.getInteger("stubs.portal.port", 8002);
        try {
            SignOnServer.start(signOn);
            CameraPlatform.start(camera);
            Portal.start(portal);
        } catch (IOException e) {
            // a port in use: stop here rather than run with a part of the stand-ins
            System.err.println("stand-ins not started, ports " + signOn + ", " + camera + ", " + portal + ": " + e);
            System.exit(1);
        }
    }

    /**
     * Serves the handler on the loopback address; port 0 takes a free one.
     */
    static HttpServer serve(int port, String name, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        }));
        server.start();
        LoggerFactory.getLogger(Stubs.class).info("{} stand-in on http://localhost:{}", name, server.getAddress().getPort());
        return server;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Decodes a query string or a form body; the first value of a name is kept. */
    static Map<String, String> parse(String query) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            p.putIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return p;
    }

    static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The platform and the portal answer {"code","msg","data"}; code "0" is success. */
    static ObjectNode ok(JsonNode data) {
        ObjectNode answer = new ObjectMapper().createObjectNode().put("code", "0").put("msg", "success");
        answer.set("data", data);
        return answer;
    }

    static ObjectNode error(String code, String msg) {
        return new ObjectMapper().createObjectNode().put("code", code).put("msg", msg);
    }

    static void answer(HttpExchange ex, int status, JsonNode json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        send(ex, status, new ObjectMapper().writeValueAsBytes(json));
    }
}
