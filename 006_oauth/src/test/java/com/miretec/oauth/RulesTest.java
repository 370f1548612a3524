/*
 * Checks the request-level rules with Spring mock requests and no server: where the access token
 * is read from, which URIs the authenticator lets through, how exclude patterns match, which
 * redirects are followed, how the return location is rebuilt, and when an auditing strategy
 * matches. The authenticator and auditing cases first configure state that they reach through
 * static accessors (OAuthAuthenticator.getInstance after client.init,
 * AuditingContext.sharedContext), so their results depend on that setup having run.
 */
package com.miretec.oauth;

import com.miretec.oauth.client.DefaultOAuth2SsoClient;
import com.miretec.oauth.common.AuditingContext;
import com.miretec.oauth.common.auth.OAuthAuthenticator;
import com.miretec.oauth.configuration.DefaultSessionConverter;
import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.domain.auditing.AuditingRecord;
import com.miretec.oauth.domain.auditing.AuditingStrategy;
import com.miretec.oauth.entry.AuditingEntryPoint;
import com.miretec.oauth.entry.auditing.AuditingRequest;
import com.miretec.oauth.filter.SSOAuthenticationFilter;
import com.miretec.oauth.utils.JacksonUtil;
import com.miretec.oauth.utils.OAuthRequestParser;
import com.miretec.oauth.wrapper.AuditingResponseWrapper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules the filters rest on.
 */
class RulesTest {

    @Test
    void tokenCookieWinsOverTheBearerHeader() {
        // With only the header, parse returns the Bearer value. Once an access_token cookie is
        // added to the same request, parse returns the cookie value, so the cookie takes
        // precedence over the header.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/a");
        request.addHeader("Authorization", "Bearer from-header");
        assertEquals("from-header", OAuthRequestParser.parse(request).getAccessToken());
        request.setCookies(new Cookie("access_token", "from-cookie"));
        assertEquals("from-cookie", OAuthRequestParser.parse(request).getAccessToken());
    }

    @Test
    void staticResourcesAndAllowedUrisPassWhileOthersAreChecked() {
        OAuth2SsoProperties properties = new OAuth2SsoProperties();
        properties.setAllowUris(Collections.singleton("/public/**"));
        DefaultOAuth2SsoClient client = new DefaultOAuth2SsoClient();
        client.setProperties(properties);
        client.init();
        OAuthAuthenticator authenticator = OAuthAuthenticator.getInstance();
        assertTrue(authenticator.checkStatus(new MockHttpServletRequest("GET", "/css/site.css")));
        assertTrue(authenticator.checkStatus(new MockHttpServletRequest("GET", "/public/page")));
        assertFalse(authenticator.checkStatus(new MockHttpServletRequest("GET", "/private/page")));
    }

    @Test
    void excludePatternsMatchTheFolderAndBelowOnly() {
        List<String> patterns = Collections.singletonList("/oauth/*");
        assertTrue(SSOAuthenticationFilter.matches("/oauth", patterns));
        assertTrue(SSOAuthenticationFilter.matches("/oauth/sync/user", patterns));
        assertFalse(SSOAuthenticationFilter.matches("/oauthless", patterns));
    }

    @Test
    void onlyLocalRedirectsAreFollowed() {
        DefaultSessionConverter converter = new DefaultSessionConverter();
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/oauth/callback");
        request.setServerName("app.local");
        // A protocol-relative URL, an absolute URL on another host and a non-http scheme must all
        // give null; each input is also the assertion message, so a failure names it.
        for (String foreign : new String[]{"//evil.example/x", "http://evil.example/x", "javascript:alert(1)"}) {
            request.setParameter("redirect", foreign);
            assertNull(converter.expectRedirectUri(request), foreign);
        }
        // A plain path, and an absolute URL whose host equals the server name apart from case and
        // port, are returned exactly as given.
        for (String local : new String[]{"/home?a=1", "http://APP.local:8080/home"}) {
            request.setParameter("redirect", local);
            assertEquals(local, converter.expectRedirectUri(request));
        }
    }

    @Test
    void theLocationToComeBackToStaysOnThisSiteAndKeepsEncodedValues() {
        // The request URI starts with a double slash, which must not carry the location to another
        // host.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "//evil.example/x");
        request.setParameter("q", "a&b=c d");
        request.setParameter("oauth", "1");
        // Traced: the leading "//" collapses to one slash under the given base, the oauth flag is
        // dropped, and q's value is form-encoded ("&" to %26, "=" to %3D, space to +).
        assertEquals("http://app.local/evil.example/x?q=a%26b%3Dc+d", OAuthRequestParser.parse(request).getLocation("http://app.local"));
    }

    @Test
    void strategiesMatchOnUriMethodAndRequiredParameterTypes() throws IOException {
        // Matching strategy: GET /items with a required NUMBER page, a required ENUM mode whose
        // allowed values are the comma-separated description "simple,full", and an optional STRING
        // note that no call supplies.
        AuditingStrategy strategy = JacksonUtil.fromJson("{\"name\":\"查询\",\"method\":\"GET\",\"uri\":\"/items\",\"parameters\":["
                + "{\"name\":\"page\",\"type\":\"NUMBER\",\"required\":true},"
                + "{\"name\":\"mode\",\"type\":\"ENUM\",\"required\":true,\"description\":\"simple,full\"},"
                + "{\"name\":\"note\",\"type\":\"STRING\",\"required\":false}]}", AuditingStrategy.class);
        // The shared auditing context gets an entry point whose only strategy is the one above and
        // whose apply ignores records.
        AuditingContext.sharedContext().configure(new AuditingEntryPoint() {
            public List<AuditingStrategy> getStrategies() {
                return Collections.singletonList(strategy);
            }

            public void apply(AuditingRecord record) {
            }
        });
        // The URI matches despite its case. A different method, page "-1", a mode outside
        // "simple,full" or a missing required page each make the request unavailable.
        assertTrue(audited("GET", "/ITEMS", "7", "full"));
        assertFalse(audited("POST", "/items", "7", "full"));
        assertFalse(audited("GET", "/items", "-1", "full"));
        assertFalse(audited("GET", "/items", "7", "other"));
        assertFalse(audited("GET", "/items", null, "full"));
    }

    /**
     * Every call carries the same Bearer header and a mode, so results differ only by method, URI,
     * page and mode. The page parameter is left out entirely when null.
     */
    private static boolean audited(String method, String uri, String page, String mode) throws IOException {
        MockHttpServletRequest request = new MockHttpServletRequest(method, uri);
        request.addHeader("Authorization", "Bearer token");
        if (null != page) {
            request.setParameter("page", page);
        }
        request.setParameter("mode", mode);
        return AuditingRequest.accept(request, new AuditingResponseWrapper(new MockHttpServletResponse())).getAvailable();
    }
}
