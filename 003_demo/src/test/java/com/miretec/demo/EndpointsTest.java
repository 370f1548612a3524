/*
 * Starts the camera platform and portal servers on free ports and sets camera.host and portal.url
 * as system properties before initializing the framework application, so beans that read Settings
 * see them. Each request passes through a MockFilterChain, with AuthenticateFilter first and
 * WebDispatchServlet last. The tests check the token filter, the valid camera list, paging of
 * cameras and regions, the region tree and towers, streams, region cameras, the portal proxy,
 * images, portal cookies and unknown paths.
 */
package com.miretec.demo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.miretec.demo.core.auth.AuthenticateFilter;
import com.miretec.framework.core.ApplicationInitializer;
import com.miretec.framework.core.web.WebDispatchServlet;
import com.miretec.stubs.CameraPlatform;
import com.miretec.stubs.Portal;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Tests the demo through the token filter and the dispatcher servlet, against the camera-platform and portal
 * stand-ins started on free ports.
 */
class EndpointsTest {

    private static String portal;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("camera.host", "http://localhost:" + CameraPlatform.start(0).getAddress().getPort());
        portal = "http://localhost:" + Portal.start(0).getAddress().getPort() + "/";
        System.setProperty("portal.url", portal);
        ApplicationInitializer.sharedApplication().init();
    }

    /**
     * Builds a mock request from a method, a URI with an optional query and an optional JSON body,
     * and runs it through a new filter and servlet.
     */
    private static MockHttpServletResponse call(String method, String uri, String body, Cookie... cookies) throws Exception {
        // Example: "/portal?url=bforestfire/v1/alarms?pageSize=1" gives path "/portal". Everything
        // after the first "?" is split on "&" and then on the first "=", so url becomes
        // "bforestfire/v1/alarms?pageSize=1". Every pair must contain "=", and values are not
        // URL-decoded.
        String path = uri.replaceAll("\\?.*", "");
        MockHttpServletRequest request = new MockHttpServletRequest(method, path);
        request.setServletPath(path);
        if (uri.contains("?")) {
            for (String pair : uri.substring(uri.indexOf('?') + 1).split("&")) {
                request.setParameter(pair.split("=", 2)[0], pair.split("=", 2)[1]);
            }
        }
        // Image requests go without the Authorization header, which shows that the filter lets
        // them through.
        if (!path.startsWith("/images")) {
            request.addHeader("Authorization", "YOUR_AUTH_TOKEN");
        }
        if (body != null) {
            request.setContentType("application/json");
            request.setContent(body.getBytes(StandardCharsets.UTF_8));
        }
        request.setCookies(cookies);
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The filter runs first and hands the request on to the servlet.
        new MockFilterChain(new WebDispatchServlet(), new AuthenticateFilter()).doFilter(request, response);
        return response;
    }

    private static JSONObject json(String method, String uri, String body) throws Exception {
        return JSON.parseObject(call(method, uri, body).getContentAsString());
    }

    @Test
    void tokenFilter() throws Exception {
        // No Authorization header: the filter answers 401 with a JSON body whose code is 1.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/platforms/cameras");
        MockHttpServletResponse response = new MockHttpServletResponse();
        new MockFilterChain(new WebDispatchServlet(), new AuthenticateFilter()).doFilter(request, response);
        assertEquals(401, response.getStatus());
        assertEquals(1, JSON.parseObject(response.getContentAsString()).getIntValue("code"));
        assertEquals(200, call("GET", "/images?code=alarm-002.png", null).getStatus());
    }

    @Test
    void validListPostAndGet() throws Exception {
        // An empty body is rejected with this message.
        assertEquals("参数不正确！", json("POST", "/platforms/cameras/valid", "").getString("msg"));
        assertEquals(0, json("POST", "/platforms/cameras/valid", "[{\"cameraIndexCode\":\"cam-002\",\"cameraName\":\"西\"},"
                + "{\"cameraIndexCode\":\"cam-004\",\"cameraName\":\"北\"},{\"cameraIndexCode\":\"cam-404\"}]").getIntValue("code"));
        // Three entries with page size 2, so page 2 holds only the third, cam-404, for which the
        // platform gives no stream and url stays null.
        JSONObject page = json("GET", "/platforms/cameras/valid?page=2&size=2&protocol=rtsp", null).getJSONObject("data");
        assertEquals(3, page.getIntValue("total"));
        assertEquals("cam-404", page.getJSONArray("list").getJSONObject(0).getString("code"));
        assertNull(page.getJSONArray("list").getJSONObject(0).getString("url"));
        // No page given: the first entry, cam-002, is returned with its rtmp address.
        page = json("GET", "/platforms/cameras/valid?size=1", null).getJSONObject("data");
        assertEquals("rtmp://localhost:1935/live/cam-002", page.getJSONArray("list").getJSONObject(0).getString("url"));
        // A page past the end gives an empty list, not an error.
        assertEquals(0, json("GET", "/platforms/cameras/valid?page=9", null).getJSONObject("data").getJSONArray("list").size());
    }

    @Test
    void cameras() throws Exception {
        // Five cameras with page size 2: page 3 holds only the fifth.
        JSONObject page = json("GET", "/platforms/cameras?page=3&size=2", null).getJSONObject("data");
        assertEquals(5, page.getIntValue("total"));
        assertEquals("cam-005", page.getJSONArray("list").getJSONObject(0).getString("code"));
        // A page size of 5000 is refused with code 1.
        assertEquals(1, json("GET", "/platforms/cameras?size=5000", null).getIntValue("code"));
    }

    @Test
    void regionsTreeAndTowers() throws Exception {
        // The total counts every region, whatever the page size.
        assertEquals(5, json("GET", "/platforms/regions?size=2", null).getJSONObject("data").getIntValue("total"));
        JSONObject root = json("GET", "/platforms/regions/tree", null).getJSONObject("data");
        assertEquals("root", root.getString("indexCode"));
        // north-tower-1 sits two levels below root, under root's first child.
        assertEquals("north-tower-1", root.getJSONArray("children").getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("indexCode"));
        assertEquals(3, json("GET", "/platforms/regions/towers", null).getJSONArray("data").size());
    }

    @Test
    void stream() throws Exception {
        // No protocol is given, and the reply carries hls with a matching index.m3u8 address.
        JSONObject stream = json("GET", "/platforms/streams?code=cam-003&name=x", null).getJSONObject("data");
        assertEquals("hls", stream.getString("protocol"));
        assertEquals(true, stream.getString("url").endsWith("/hls/cam-003/index.m3u8"));
    }

    @Test
    void regionCameras() throws Exception {
        // Two cameras in north-tower-1; with size 1, page 2 is the second one.
        JSONObject page = json("GET", "/platforms/regions/cameras?regionCode=north-tower-1&size=1&page=2", null).getJSONObject("data");
        assertEquals(2, page.getIntValue("total"));
        assertEquals("cam-002", page.getJSONArray("list").getJSONObject(0).getString("code"));
        assertEquals("region not found: x", json("GET", "/platforms/regions/cameras?regionCode=x", null).getString("msg"));
    }

    @Test
    void portalProxy() throws Exception {
        // A relative url is resolved against the portal; the query inside it reaches the portal
        // intact.
        JSONObject got = json("GET", "/portal?url=bforestfire/v1/alarms?pageSize=1", null);
        assertEquals(3, got.getJSONObject("data").getIntValue("total"));
        // An absolute address on the portal is accepted for POST, and the JSON body is forwarded.
        JSONObject posted = json("POST", "/portal?url=" + portal + "bforestfire/v1/alarms", "{\"level\":\"low\"}");
        assertEquals("alarm-002", posted.getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("id"));
        assertEquals("错误！未传url！", json("GET", "/portal", null).getString("msg"));
        // A host other than the portal's is refused.
        assertEquals("错误！url不是门户的地址！", json("GET", "/portal?url=http://localhost:1/x", null).getString("msg"));
    }

    @Test
    void images() throws Exception {
        byte[] png = call("GET", "/images?code=alarm-001.png", null).getContentAsByteArray();
        // Bytes 1 to 3 of every PNG file read "PNG", so this checks the body is the image itself.
        assertArrayEquals("PNG".getBytes(StandardCharsets.US_ASCII), new byte[]{png[1], png[2], png[3]});
        // An unknown image gives an empty body.
        assertEquals(0, call("GET", "/images?code=none.png", null).getContentAsByteArray().length);
    }

    @Test
    void portalCookies() throws Exception {
        MockHttpServletResponse response = call("POST", "/oauth", "{\"url\":\"" + portal + "bforestfire/index\",\"domain\":\"app.test\"}",
                new Cookie("theme", "dark"));
        assertEquals(0, JSON.parseObject(response.getContentAsString()).getIntValue("code"));
        Cookie session = response.getCookie("BFSESSION");
        // The portal's session cookie is handed on with the requested domain and the /bforestfire
        // path.
        assertEquals("app.test", session.getDomain());
        assertEquals("/bforestfire", session.getPath());
        // A cookie sent by the caller comes back unchanged.
        assertEquals("dark", response.getCookie("theme").getValue());
        // A portal address that yields no session answers code 1.
        assertEquals(1, json("POST", "/oauth", "{\"url\":\"" + portal + "nothing\"}").getIntValue("code"));
        assertEquals("错误！url不是门户的地址！", json("POST", "/oauth", "{\"url\":\"http://localhost:1/bic\"}").getString("msg"));
    }

    @Test
    void unknownPath() throws Exception {
        assertEquals(404, call("GET", "/platforms/nothing", null).getStatus());
        // A known path with an unsupported method also gives 404.
        assertEquals(404, call("DELETE", "/platforms/cameras", null).getStatus());
    }
}
