/*
 * Runs the application on its fixed port 8082 and a sign-on server on 8000, and drives both with a
 * real HTTP client. The client follows no redirects, so each Location can be asserted. Its default
 * cookie store keeps the app's session across the requests of one test; JUnit makes a new
 * instance, and so a new client and session, for every test method. A probe controller imported
 * into the app exposes the session's "user" attribute, so tests can see what sign-on stored.
 */
package com.miretec.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretec.demo.entity.User;
import com.miretec.stubs.SignOnServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Tests the demo against the app on its own port (application.yml) and the sign-on stand-in on 8000.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@Import(SimpleWebApplicationTest.SessionProbe.class)
class SimpleWebApplicationTest {

    private static final String APP = "http://localhost:8082";

    private static HttpServer signOn;

    /**
     * One client per test instance; its cookies carry the app session from the sign-on callback to
     * the probe request.
     */
    private final CloseableHttpClient http = HttpClients.custom().disableRedirectHandling().build();

    @RestController
    static class SessionProbe {
        /**
         * Returns the User stored under "user", serialized as JSON, or an empty body when nobody
         * is signed on.
         */
        @GetMapping("/probe/user")
        User user(HttpSession session) {
            return (User) session.getAttribute("user");
        }
    }

    @BeforeAll
    static void startSignOn() throws IOException {
        try {
            // Port 8000 is fixed because the app redirects there (see the assertion on /?oauth=1).
            // If the port is taken, signOn stays null and the tests use whatever already answers
            // on it.
            signOn = SignOnServer.start(8000);
        } catch (BindException e) {
            // a stand-in started by hand (mvn -pl stubs exec:java) already answers there
        }
    }

    @AfterAll
    static void stopSignOn() {
        // Stops only a server this class started itself.
        if (null != signOn) {
            signOn.stop(0);
        }
    }

    @Test
    void gateSendsAnonymousToLoginAndLetsOauthRequestsPass() throws IOException {
        assertEquals(APP + "/login", location(http.execute(new HttpGet(APP + "/probe/user"))));
        // An empty oauth value is treated like no parameter: still redirected to the app's login
        // page.
        assertEquals(APP + "/login", location(http.execute(new HttpGet(APP + "/probe/user?oauth="))));
        // Only a non-empty oauth value sends the browser to the sign-on server, with the form's
        // hidden fields in the query string.
        assertTrue(location(http.execute(new HttpGet(APP + "/?oauth=1"))).startsWith("http://localhost:8000/login?"));
    }

    @Test
    void signOnPutsTheBoundUserInTheSession() throws IOException {
        HttpResponse callback = signOn("admin", "admin123");
        assertEquals(302, callback.getStatusLine().getStatusCode());
        // The same client sends the session cookie set by the callback, so the probe sees the user
        // that sign-on stored.
        String user = EntityUtils.toString(http.execute(new HttpGet(APP + "/probe/user")).getEntity());
        assertTrue(user.contains("\"id\":1") && user.contains("\"username\":\"admin\""), user);
    }

    @Test
    void unboundAccountIsNotLoggedIn() throws IOException {
        assertEquals(403, signOn("stranger", "stranger123").getStatusLine().getStatusCode());
        // After a refused sign-on the session holds no user, so the probe is still sent to login.
        assertEquals(APP + "/login", location(http.execute(new HttpGet(APP + "/probe/user"))));
    }

    @Test
    void usersAreListedWithDepartmentFullNames() throws IOException {
        // Decoded as UTF-8 because the department names are Chinese.
        String users = EntityUtils.toString(http.execute(new HttpGet(APP + "/oauth/users")).getEntity(), StandardCharsets.UTF_8);
        assertTrue(users.contains("\"outerId\":\"1\",\"username\":\"admin\""), users);
        // Each department appears by its full name, parents joined with "/".
        assertTrue(users.contains("\"organization\":[\"信息中心\",\"信息中心/运维组\"]"), users);
    }

    /**
     * The browser's part: app → stand-in login form (its hidden fields are the query) → callback.
     */
    private HttpResponse signOn(String username, String password) throws IOException {
        String login = location(http.execute(new HttpGet(APP + "/?oauth=1")));
        // Every query parameter of the login redirect becomes a form field, as a browser would
        // submit the hidden fields; the credentials are added after them.
        List<NameValuePair> form = new ArrayList<>(URLEncodedUtils.parse(URI.create(login), StandardCharsets.UTF_8));
        form.add(new BasicNameValuePair("username", username));
        form.add(new BasicNameValuePair("password", password));
        HttpPost post = new HttpPost("http://localhost:8000/login");
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        // The POST's Location is the app's callback; this follows it and returns the app's answer
        // to the callback.
        return http.execute(new HttpGet(location(http.execute(post))));
    }

    private static String location(HttpResponse response) throws IOException {
        // The body is consumed so the pooled connection is released before the client's next
        // request; a response without Location throws NullPointerException here.
        EntityUtils.consume(response.getEntity());
        return response.getFirstHeader("Location").getValue();
    }
}
