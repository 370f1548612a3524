/*
 * Runs the whole application on its defined port and drives it through MockMvc, against a sign-on
 * server that is started on a free port before the context exists. The tests cover form login with
 * a CSRF token, HTTP Basic, the OAuth2 password grant and the signed JWT it returns, the sign-on
 * round trip, and the user listing. The sign-on helper leaves MockMvc for one real HTTP request to
 * the sign-on server, then brings the callback back into MockMvc. The sign-on server lives for the
 * whole class and is stopped after all tests.
 */
package com.miretec.demo;

import com.miretec.stubs.SignOnServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.jwt.JwtHelper;
import org.springframework.security.jwt.crypto.sign.RsaVerifier;
import org.springframework.security.oauth2.provider.token.store.KeyStoreKeyFactory;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Tests the demo through the app's own configuration. The app listens on its port 8081, because the sign-on
 * stand-in (started here) accepts callbacks there and reads the users from there.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@AutoConfigureMockMvc
class SpringOAuth2ApplicationTest {
    /**
     * Static because both the property source and the AfterAll hook are static and run outside any
     * test instance.
     */
    private static HttpServer signOn;

    @Autowired
    private MockMvc mvc;

    /**
     * Runs before the application context is built, so the sign-on server is already listening
     * when the app reads oauth.client.server-url.
     */
    @DynamicPropertySource
    static void signOn(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the system pick a free port; the port actually bound is read back on the
        // next line.
        signOn = SignOnServer.start(0);
        registry.add("oauth.client.server-url", () -> "http://localhost:" + signOn.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        signOn.stop(0);
    }

    @Test
    void formLoginAndBasic() throws Exception {
        MockHttpSession session = new MockHttpSession();
        // The login page is fetched in the same session that later posts the form, because the
        // CSRF token is tied to that session; the regex takes the value of the hidden _csrf field.
        String page = mvc.perform(get("/login").session(session)).andReturn().getResponse().getContentAsString();
        Matcher csrf = Pattern.compile("name=\"_csrf\" type=\"hidden\" value=\"([^\"]+)\"").matcher(page);
        assertThat(csrf.find()).isTrue();
        mvc.perform(post("/login").session(session).param("_csrf", csrf.group(1))
                .param("username", "admin").param("password", "test123456")).andExpect(redirectedUrl("/"));
        // 两次登录：静态用户的密码不被擦除
        for (int i = 0; i < 2; i++) {
            // A 404 rather than a 401 shows the credentials were accepted and only the path has no
            // handler.
            mvc.perform(get("/").header("Authorization", basic("admin:test123456"))).andExpect(status().isNotFound());
        }
        mvc.perform(get("/").header("Authorization", basic("admin:wrong"))).andExpect(status().isUnauthorized());
        // An empty oauth parameter does not start sign-on (compare oauth=1 in signOn), so the
        // anonymous request is refused.
        mvc.perform(get("/").param("oauth", "")).andExpect(status().isUnauthorized());
    }

    @Test
    void passwordGrantGivesJwtSignedWithKeyStore() throws Exception {
        // The client "browser" authenticates with HTTP Basic and an empty secret, while the user's
        // credentials go as form parameters.
        String body = mvc.perform(post("/oauth/token").header("Authorization", basic("browser:"))
                        .param("grant_type", "password").param("username", "admin").param("password", "test123456"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // Pulls access_token out of the JSON body; if the field were missing, replaceAll would
        // return the whole body and the verification below would fail.
        String token = body.replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");
        // Loads the public half of the "jwt" key pair from the same classpath keystore.
        RSAPublicKey key = (RSAPublicKey) new KeyStoreKeyFactory(new ClassPathResource("jwt.jks"), "123456".toCharArray())
                .getKeyPair("jwt").getPublic();
        // Verifying the signature with that key proves the server signs with this keystore, and
        // the claims must name the logged-in user.
        assertThat(JwtHelper.decodeAndVerify(token, new RsaVerifier(key)).getClaims()).contains("\"user_name\":\"admin\"");
        mvc.perform(post("/oauth/check_token").param("token", token))
                .andExpect(jsonPath("$.active").value(true)).andExpect(jsonPath("$.client_id").value("browser"));
        // The token_key endpoint must hand out the public key in PEM form.
        mvc.perform(get("/oauth/token_key")).andExpect(jsonPath("$.value").value(org.hamcrest.Matchers.containsString("PUBLIC KEY")));
    }

    @Test
    void signOnAuthenticatesBoundUserAndRefusesOthers() throws Exception {
        // The callback request made by signOn carries no session, so a session found here was
        // created by the callback itself; getSession(false) creates none.
        HttpSession session = signOn("admin", "admin123").getRequest().getSession(false);
        // SPRING_SECURITY_CONTEXT is the session attribute under which Spring Security stores the
        // security context.
        SecurityContext context = (SecurityContext) session.getAttribute("SPRING_SECURITY_CONTEXT");
        assertThat(context.getAuthentication().getName()).isEqualTo("admin");
        assertThat((String) session.getAttribute("token")).contains("\"access_token\"");

        // An account the app cannot match to a local user gets this message instead of a login.
        assertThat(signOn("stranger", "stranger123").getResponse().getContentAsString()).contains("未匹配到用户");
    }

    @Test
    void usersAreListedAsLocalUsers() throws Exception {
        mvc.perform(get("/oauth/users")).andExpect(jsonPath("$[0].username").value("admin"))
                .andExpect(jsonPath("$[0].outerId").value("1")).andExpect(jsonPath("$[0].phone").value("14422221111"));
    }

    /** /?oauth=1 → the stand-in's login form, submitted → the app's callback. */
    private MvcResult signOn(String username, String password) throws Exception {
        // GET /?oauth=1 must answer 302, and its target is the sign-on server's login form.
        String login = mvc.perform(get("/").param("oauth", "1")).andExpect(status().isFound())
                .andReturn().getResponse().getRedirectedUrl();
        // The sign-on server is outside MockMvc, so a real connection is used; redirects are not
        // followed, so the Location pointing back to the app can be read.
        HttpURLConnection form = (HttpURLConnection) new URL(login).openConnection();
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            // The test values are letters and digits only, so they are written without URL
            // encoding.
            out.write(("username=" + username + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        assertThat(form.getResponseCode()).isEqualTo(302);
        // Follows the Location (the app's callback) inside MockMvc and returns that result.
        return mvc.perform(get(URI.create(form.getHeaderField("Location")))).andReturn();
    }

    private static String basic(String pair) {
        // Example: "admin:wrong" becomes "Basic YWRtaW46d3Jvbmc=".
        return "Basic " + java.util.Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }
}
