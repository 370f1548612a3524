/*
 * Drives the library's servlet filters with Spring mock requests against a SignOnServer on a free
 * port. start builds one client for every test (properties, an "org" transformer, init), binds a
 * user provider to SyncUserFilter and requires the initial SyncSender.sendAll to succeed. login
 * walks the whole code flow: SSOAuthenticationFilter redirects to the server, signIn posts the
 * login form, and SSORedirectFilter handles the callback. Tests that swap the client's services
 * restore them in finally, because the client is shared. The stored map backs OrgTransformer and
 * is what the sync test inspects.
 */
package com.miretec.oauth;

import com.miretec.oauth.client.DefaultOAuth2SsoClient;
import com.miretec.oauth.client.OAuth2SsoClientInitializer;
import com.miretec.oauth.common.sync.SyncSender;
import com.miretec.oauth.configuration.DefaultSessionConverter;
import com.miretec.oauth.configuration.DefaultUserService;
import com.miretec.oauth.configuration.SSOSessionConverter;
import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.configuration.sync.SyncDomainService;
import com.miretec.oauth.configuration.sync.SyncTransformer;
import com.miretec.oauth.configuration.sync.user.AbstractUserProvider;
import com.miretec.oauth.domain.OAuthSSOToken;
import com.miretec.oauth.domain.raw.LocalUser;
import com.miretec.oauth.domain.raw.Organization;
import com.miretec.oauth.domain.raw.SSOUserInfo;
import com.miretec.oauth.entry.CodeAuthenticationEntryPoint;
import com.miretec.oauth.filter.AuditingFilter;
import com.miretec.oauth.filter.SSOAuthenticationFilter;
import com.miretec.oauth.filter.SSORedirectFilter;
import com.miretec.oauth.filter.SyncFilter;
import com.miretec.oauth.filter.SyncUserFilter;
import com.miretec.oauth.utils.JacksonUtil;
import com.miretec.stubs.SignOnServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Tests the library through its own filters, against the sign-on stand-in.
 */
class SignOnFlowTest {

    /**
     * Base URL given to the client as localUrl; the redirect_uri that login expects is built from
     * it. Nothing listens on this port, and it only appears inside URLs.
     */
    private static final String LOCAL = "http://localhost:8084";
    private static HttpServer server;
    private static String serverUrl;
    /**
     * Keyed by organization id. saveAll and updateAll write it and getList reads it; insertion
     * order is kept.
     */
    private static final Map<Object, Organization> stored = new LinkedHashMap<>();

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the OS choose a free port. serverUrl is taken from the bound address and
        // must be set before properties() reads it.
        server = SignOnServer.start(0);
        serverUrl = "http://localhost:" + server.getAddress().getPort();
        DefaultOAuth2SsoClient client = new DefaultOAuth2SsoClient();
        client.setProperties(properties());
        // The transformer is added before init, under "org", which is the type segment in
        // /oauth/sync/org.
        client.addTransformer("org", new OrgTransformer());
        client.init();
        // Every local name becomes a LocalUser with outerId "7" and organization 总部, and the only
        // local user is "admin". The user-listing test and codeExchange check these values.
        SyncUserFilter.bind(new AbstractUserProvider<String>() {
            protected LocalUser transform(String name) {
                return LocalUser.builder().outerId("7").username(name).organization(Collections.singletonList("总部")).build();
            }

            protected List<String> getLocalUsers() {
                return Collections.singletonList("admin");
            }
        });
        // If sendAll does not return true, the BeforeAll fails and no test in the class runs.
        assertTrue(SyncSender.sendAll());
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    static OAuth2SsoProperties properties() {
        OAuth2SsoProperties properties = new OAuth2SsoProperties();
        properties.setServerUrl(serverUrl);
        properties.setLocalUrl(LOCAL);
        properties.setClientId("demo004");
        properties.setClientSecret("secret004");
        // Auditing is enabled so the auditing test's response can be recorded.
        properties.setAuditing(true);
        return properties;
    }

    /**
     * Each call initialises the filter with an empty config and a new response. The
     * MockFilterChain records a request only if the filter passes it on, so chain.getRequest()
     * being non-null means the request continued.
     */
    static MockHttpServletResponse run(Filter filter, MockHttpServletRequest request, MockFilterChain chain) throws Exception {
        filter.init(new MockFilterConfig());
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, chain);
        return response;
    }

    static Map<String, String> query(String url) throws IOException {
        Map<String, String> params = new HashMap<>();
        // Everything after the first '?' is parsed; with no '?' indexOf gives -1, so the whole
        // string is parsed. Each pair splits at its first '=', so a pair with no '=' makes kv[1]
        // throw. A repeated key keeps its last value.
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        return params;
    }

    /** Signs in at the stand-in's form; returns where it redirects the browser. */
    static String signIn(String authorizationUrl, String username, String password) throws IOException {
        // The form starts from the authorization URL's own query parameters (client_id,
        // redirect_uri and so on), and the credentials are added to them.
        Map<String, String> form = query(authorizationUrl);
        form.put("username", username);
        form.put("password", password);
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            // Values are URL-encoded; the body ends with a trailing '&'.
            body.append(e.getKey()).append('=').append(java.net.URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/login").openConnection();
        // Redirects are not followed, so the 302's Location header, which holds the callback with
        // the code, can be read directly.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    static MockHttpServletRequest request(String method, String uri) {
        MockHttpServletRequest request = new MockHttpServletRequest(method, uri);
        // localhost matches the host in LOCAL. The default converter follows only redirects to the
        // request's own host, so the final redirect back to LOCAL is accepted.
        request.setServerName("localhost");
        return request;
    }

    /** ?oauth sends to the server; its code comes back and becomes cookies and a session. */
    static MockHttpServletResponse login(String username, String password) throws Exception {
        MockHttpServletRequest page = request("GET", "/test");
        // oauth=1 triggers the redirect to the server, and page=2 must survive into the return
        // address.
        page.setParameter("oauth", "1");
        page.setParameter("page", "2");
        MockHttpServletResponse redirect = run(new SSOAuthenticationFilter(), page, new MockFilterChain());
        String authorization = redirect.getRedirectedUrl();
        assertTrue(authorization.startsWith(serverUrl + "/login?"));
        assertEquals("demo004", query(authorization).get("client_id"));
        assertEquals(LOCAL + "/oauth/callback?redirect=" + java.net.URLEncoder.encode(LOCAL + "/test?page=2", "UTF-8"),
                query(authorization).get("redirect_uri"));

        String callback = signIn(authorization, username, password);
        MockHttpServletRequest back = request("GET", "/oauth/callback");
        // The callback's query (including the code) becomes the parameters of the request that
        // SSORedirectFilter handles.
        back.setParameters(query(callback));
        return run(new SSORedirectFilter(), back, new MockFilterChain());
    }

    @Test
    void signInFillsSessionAndCookiesThenRedirectsBack() throws Exception {
        MockHttpServletResponse response = login("admin", "admin123");
        assertEquals(LOCAL + "/test?page=2", response.getRedirectedUrl());
        assertNotNull(response.getCookie("access_token"));
        assertNotNull(response.getCookie("refresh_token"));

        // the cookie lets a later request in and fills a new session (the default converter)
        MockHttpServletRequest later = request("GET", "/test");
        // With only the access_token cookie and a fresh session, the filter must pass the request
        // on and put the user, as SSOUserInfo, under "userInfo".
        later.setCookies(response.getCookie("access_token"));
        MockFilterChain chain = new MockFilterChain();
        run(new SSOAuthenticationFilter(), later, chain);
        assertNotNull(chain.getRequest());
        assertEquals("admin", ((SSOUserInfo) later.getSession().getAttribute("userInfo")).getUsername());

        // a dead access token with a live refresh token gives new cookies and a filled session
        MockHttpServletRequest stale = request("GET", "/test");
        // An unusable access token plus the earlier refresh cookie must produce a new access_token
        // cookie that the server accepts, and a filled session.
        stale.setCookies(new Cookie("access_token", "dead"), response.getCookie("refresh_token"));
        MockHttpServletResponse refreshed = run(new SSOAuthenticationFilter(), stale, new MockFilterChain());
        Cookie fresh = refreshed.getCookie("access_token");
        assertTrue(OAuth2SsoClientInitializer.entryPoint().checkAccessToken(fresh.getValue()));
        assertNotNull(stale.getSession().getAttribute("userInfo"));

        // logout revokes the token at the server
        MockHttpServletRequest logout = request("GET", "/logout");
        logout.setCookies(fresh);
        // After logout, the server must reject the same token.
        assertTrue(OAuth2SsoClientInitializer.entryPoint().logout(logout));
        assertFalse(OAuth2SsoClientInitializer.entryPoint().checkAccessToken(fresh.getValue()));
    }

    @Test
    void anAccountBoundToNoLocalUserIsRefusedByTheAppsConverter() throws Exception {
        // The client built in start is shared by every test, so the overrides below are undone in
        // finally.
        DefaultOAuth2SsoClient client = (DefaultOAuth2SsoClient) OAuth2SsoClientInitializer.client();
        // Maps each LocalUser to its username, so the converter receives a String that is null
        // when no user is mapped.
        client.setUserInfoService(new DefaultUserService<>(LocalUser::getUsername));
        client.setSessionConverter(new SSOSessionConverter<String>() {
            public boolean convert(HttpSession session, String user) {
                return null != user;
            }

            // Always reporting an incomplete session makes convert run on every check.
            public boolean isComplete(HttpSession session) {
                return false;
            }

            public String expectRedirectUri(HttpServletRequest request) {
                return "/home";
            }
        });
        try {
            MockHttpServletResponse admin = login("admin", "admin123");
            // The converter's fixed redirect replaces the page=2 address that login requested.
            assertEquals("/home", admin.getRedirectedUrl());
            // a refreshed token whose user the converter refuses does not let the request on
            client.setUserInfoService(new DefaultUserService<>(localUser -> null));
            MockHttpServletRequest stale = request("GET", "/test");
            stale.setCookies(new Cookie("access_token", "dead"), admin.getCookie("refresh_token"));
            MockFilterChain chain = new MockFilterChain();
            run(new SSOAuthenticationFilter(), stale, chain);
            // Although the refresh token is valid, the refused conversion keeps the request from
            // continuing.
            assertNull(chain.getRequest());
            MockHttpServletResponse response = login("stranger", "stranger123");
            // The refused sign-in gives 403 and sets no token cookie.
            assertEquals(403, response.getStatus());
            assertNull(response.getCookie("access_token"));
        } finally {
            // Resetting to no user service and the default converter keeps later tests on the
            // setup that start created.
            client.setUserInfoService(null);
            client.setSessionConverter(new DefaultSessionConverter());
        }
    }

    @Test
    void withoutTokenOrOauthTheRequestGoesOnAndStaticResourcesPassUntouched() throws Exception {
        MockFilterChain chain = new MockFilterChain();
        // With no token and no oauth flag, the request passes on and no redirect is made.
        MockHttpServletResponse response = run(new SSOAuthenticationFilter(), request("GET", "/test"), chain);
        assertNotNull(chain.getRequest());
        assertNull(response.getRedirectedUrl());

        MockHttpServletRequest script = request("GET", "/app.js");
        // Even with oauth=1, a .js request is neither redirected nor stopped.
        script.setParameter("oauth", "1");
        chain = new MockFilterChain();
        assertNull(run(new SSOAuthenticationFilter(), script, chain).getRedirectedUrl());
        assertNotNull(chain.getRequest());
    }

    @Test
    void usersAreListedAsLocalUsers() throws Exception {
        // /oauth/users writes the bound provider's users as JSON, so the first entry carries the
        // username and organization that transform in start produced.
        MockHttpServletResponse response = run(new SyncUserFilter(), request("GET", "/oauth/users"), new MockFilterChain());
        List<?> users = JacksonUtil.fromJson(response.getContentAsString(), List.class);
        assertEquals("admin", ((Map<?, ?>) users.get(0)).get("username"));
        assertEquals(Collections.singletonList("总部"), ((Map<?, ?>) users.get(0)).get("organization"));
    }

    @Test
    void syncPostInsertsAndPatchAlsoUpdates() throws Exception {
        // The map is emptied so earlier runs do not affect the counts below.
        stored.clear();
        assertEquals(200, sync("POST", "org", "[{\"id\":\"1\",\"name\":\"甲\"},{\"id\":\"2\",\"name\":\"乙\"}]").getStatus());
        assertEquals("甲", stored.get("1").getName());
        // A second POST for existing id 1 leaves the stored name 甲, so POST only inserts new ids.
        sync("POST", "org", "[{\"id\":\"1\",\"name\":\"丙\"}]");
        assertEquals("甲", stored.get("1").getName());
        // PATCH updates id 1 to 丙 and inserts id 3, giving ids 1, 2 and 3.
        sync("PATCH", "org", "[{\"id\":\"1\",\"name\":\"丙\"},{\"id\":\"3\",\"name\":\"丁\"}]");
        assertEquals("丙", stored.get("1").getName());
        assertEquals(3, stored.size());

        // An unregistered type gives 400 with success false.
        MockHttpServletResponse unknown = sync("POST", "nothing", "[]");
        assertEquals(400, unknown.getStatus());
        assertEquals(false, JacksonUtil.json2Map(unknown.getContentAsString()).get("success"));
        // A blank body gives success with an empty data list.
        MockHttpServletResponse blank = sync("POST", "org", " ");
        assertEquals(Collections.emptyList(), JacksonUtil.json2Map(blank.getContentAsString()).get("data"));
    }

    static MockHttpServletResponse sync(String method, String type, String body) throws Exception {
        // The type segment selects the transformer registered under that name; the body is sent as
        // UTF-8 JSON.
        MockHttpServletRequest request = request(method, "/oauth/sync/" + type);
        request.setContent(body.getBytes(StandardCharsets.UTF_8));
        return run(new SyncFilter(), request, new MockFilterChain());
    }

    @Test
    void aMatchingResponseIsAuditedAtTheServer() throws Exception {
        // A token from a real code exchange, so the server accepts the Bearer header.
        String token = JacksonUtil.fromJson(codeExchange(), OAuthSSOToken.class).getAccessToken();
        MockHttpServletRequest request = request("GET", "/test");
        request.addHeader("Authorization", "Bearer " + token);
        request.setParameter("page", "3");
        request.setParameter("mode", "full");
        // The servlet stands in for the application, writing the JSON response whose msg should
        // appear in the audit record.
        run(new AuditingFilter(), request, new MockFilterChain(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
                res.setContentType("application/json;charset=UTF-8");
                res.getWriter().write("{\"msg\":\"已审计\"}");
            }
        }));
        String records = "";
        // The record may reach the server after doFilter returns, so the server is polled up to 50
        // times, 100 ms apart (about 5 s), stopping as soon as the message appears.
        for (int i = 0; i < 50 && !records.contains("已审计"); i++) {
            Thread.sleep(100);
            records = get("/api/auditing/auditing");
        }
        assertTrue(records.contains("操作：测试页面，结果:已审计"), records);
    }

    @Test
    void codeEntryPointExchangesTheCodeOverPlainRest() throws Exception {
        assertNotNull(codeExchange());
    }

    /** Signs admin in and exchanges the code through CodeAuthenticationEntryPoint; the token as JSON. */
    static String codeExchange() throws Exception {
        // The entry point wraps the client from start and is used without any filter.
        CodeAuthenticationEntryPoint entryPoint = new CodeAuthenticationEntryPoint(OAuth2SsoClientInitializer.client());
        MockHttpServletRequest page = request("GET", "/test");
        // The authorization URL comes from a parsed plain /test request and is signed in as admin;
        // the code is read from the callback's query.
        String callback = signIn(entryPoint.redirectUrl(com.miretec.oauth.utils.OAuthRequestParser.parse(page)), "admin", "admin123");
        OAuthSSOToken token = entryPoint.getAccessToken(query(callback).get("code"), "authorization_code");
        assertTrue(entryPoint.checkAccessToken(token.getAccessToken()));
        SSOUserInfo user = entryPoint.getUserInfo(token.getAccessToken());
        // outerId "7" comes from the provider bound in start.
        assertEquals("7", user.getLocalUser().getOuterId());
        // The token is returned as JSON; the auditing test parses it back to read the access
        // token.
        return JacksonUtil.toJson(token);
    }

    static String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
        // The delimiter "\\A" matches only at the start of input, so next() returns the whole body
        // as one token. An empty body would throw NoSuchElementException.
        return new java.util.Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /**
     * Serves as both the "org" transformer and its own domain service, with the stored map as its
     * storage. transform returns each record unchanged.
     */
    static class OrgTransformer implements SyncTransformer<Organization, Organization>, SyncDomainService<Organization> {
        public Class<Organization> javaType() {
            return Organization.class;
        }

        public Organization transform(Organization domain, Map<String, Organization> domainMap) {
            return domain;
        }

        public SyncDomainService<Organization> syncService() {
            return this;
        }

        public Object identifier(Organization data) {
            return data.getId();
        }

        /**
         * Ids missing from stored are skipped, so the list can be shorter than the identifiers.
         * Copies are returned, so stored changes only through saveAll and updateAll.
         */
        public List<Organization> getList(List<Object> identifiers) {
            List<Organization> list = new ArrayList<>();
            for (Object id : identifiers) {
                if (stored.containsKey(id)) {
                    Organization copy = new Organization();
                    copy.setId(stored.get(id).getId());
                    copy.setName(stored.get(id).getName());
                    list.add(copy);
                }
            }
            return list;
        }

        public void saveAll(List<Organization> list) {
            // put replaces any record with the same id, so saving an existing id overwrites it.
            list.forEach(org -> stored.put(org.getId(), org));
        }

        public void updateAll(List<Organization> list) {
            saveAll(list);
        }
    }
}
