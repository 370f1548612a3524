package com.miretec.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A plain stand-in for the camera (video device) platform that 003_demo pages cameras and regions
 * from and asks for stream URLs; not a rebuilt product. Every call is a POST with a JSON body and
 * the headers X-App-Key / X-App-Secret (checked against camera.json); every answer is
 * {"code":"0","msg":"success","data":{...}} or, on an error, a non-"0" code with its message.
 * <ul>
 * <li>/api/resource/v1/cameras {pageNo, pageSize} -> {total, pageNo, pageSize, list of cameras}</li>
 * <li>/api/resource/v1/regions {pageNo, pageSize} -> the same for regions</li>
 * <li>/api/resource/v1/regions/regionIndexCode/cameras {regionIndexCode, pageNo, pageSize} -> the
 * region's own cameras, paged</li>
 * <li>/api/video/v1/streams {cameraIndexCode, protocol} -> {url} from the protocol's template</li>
 * </ul>
 */
public final class CameraPlatform {

    private static final Logger log = LoggerFactory.getLogger(CameraPlatform.class);
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final int MAX_PAGE_SIZE = 1000;

    private final JsonNode data;

    private CameraPlatform(JsonNode data) {
        this.data = data;
    }

    public static HttpServer start(int port) throws IOException {
        try (InputStream in = CameraPlatform.class.getResourceAsStream("/camera.json")) {
            return Stubs.serve(port, "camera-platform", new CameraPlatform(JSON.readTree(in))::handle);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!"POST".equals(ex.getRequestMethod())) {
                Stubs.answer(ex, 405, Stubs.error("405", "only POST is supported"));
                return;
            }
            if (!data.path("appKey").asText().equals(ex.getRequestHeaders().getFirst("X-App-Key"))
                    || !data.path("appSecret").asText().equals(ex.getRequestHeaders().getFirst("X-App-Secret"))) {
                Stubs.answer(ex, 401, Stubs.error("401", "app key or secret refused"));
                return;
            }
            JsonNode body = readBody(ex.getRequestBody());
            switch (path) {
                case "/api/resource/v1/cameras":
                    page(ex, body, "cameras", camera -> true);
                    break;
                case "/api/resource/v1/regions":
                    page(ex, body, "regions", region -> true);
                    break;
                case "/api/resource/v1/regions/regionIndexCode/cameras":
                    String region = body.path("regionIndexCode").asText();
                    if (find("regions", "indexCode", region) == null) {
                        Stubs.answer(ex, 200, Stubs.error("404", "region not found: " + region));
                    } else {
                        page(ex, body, "cameras", camera -> region.equals(camera.path("regionIndexCode").asText()));
                    }
                    break;
                case "/api/video/v1/streams":
                    stream(ex, body);
                    break;
                default:
                    Stubs.answer(ex, 404, Stubs.error("404", "no such api: " + path));
            }
        } catch (IOException e) {
            Stubs.answer(ex, 400, Stubs.error("400", "malformed JSON body"));
        } catch (RuntimeException e) {
            log.error("camera platform stand-in failed on {}", ex.getRequestURI(), e);
            Stubs.answer(ex, 500, Stubs.error("500", String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    private void page(HttpExchange ex, JsonNode body, String kind, Predicate<JsonNode> filter) throws IOException {
        int pageNo = body.path("pageNo").asInt(1);
        int pageSize = body.path("pageSize").asInt(20);
        if (pageNo < 1 || pageSize < 1 || pageSize > MAX_PAGE_SIZE) {
            Stubs.answer(ex, 200, Stubs.error("400", "pageNo must be >= 1 and pageSize within 1.." + MAX_PAGE_SIZE));
            return;
        }
        List<JsonNode> all = new ArrayList<>();
        data.path(kind).forEach(item -> {
            if (filter.test(item)) {
                all.add(item);
            }
        });
        ObjectNode page = JSON.createObjectNode().put("total", all.size()).put("pageNo", pageNo).put("pageSize", pageSize);
        ArrayNode list = page.putArray("list");
        long start = (long) (pageNo - 1) * pageSize;
        for (long i = start; i < Math.min(all.size(), start + pageSize); i++) {
            list.add(all.get((int) i));
        }
        Stubs.answer(ex, 200, Stubs.ok(page));
    }

    private void stream(HttpExchange ex, JsonNode body) throws IOException {
        String code = body.path("cameraIndexCode").asText();
        String protocol = body.path("protocol").asText("rtsp");
        JsonNode template = data.path("streamUrls").get(protocol);
        if (find("cameras", "cameraIndexCode", code) == null) {
            Stubs.answer(ex, 200, Stubs.error("404", "camera not found: " + code));
        } else if (template == null) {
            Stubs.answer(ex, 200, Stubs.error("400", "unsupported protocol: " + protocol));
        } else {
            Stubs.answer(ex, 200, Stubs.ok(JSON.createObjectNode().put("url", template.asText().replace("{code}", code))));
        }
    }

    private JsonNode find(String kind, String field, String value) {
        for (JsonNode item : data.path(kind)) {
            if (item.path(field).asText().equals(value)) {
                return item;
            }
        }
        return null;
    }

    private static JsonNode readBody(InputStream in) throws IOException {
        JsonNode body = JSON.readTree(in);
        return body == null || body.isMissingNode() ? JSON.createObjectNode() : body;
    }
}
