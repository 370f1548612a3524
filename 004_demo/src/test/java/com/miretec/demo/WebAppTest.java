/*
 * Runs the demo web app in an embedded Jetty on port 8084 beside a SignOnServer on port 8000, and
 * checks login, page gating, sign-on and auditing over real HTTP. start() must run before any
 * test: it binds the sign-on server (accepting one already listening), serves src/main/webapp from
 * a WebAppContext and starts Jetty. stop() shuts both down afterwards. Each test instance gets its
 * own HTTP client, and so its own cookie store, which never follows redirects. A session made in
 * one test method therefore lasts only within that method, and each 302 is read through its
 * Location header.
 */
package com.miretec.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretec.stubs.SignOnServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Tests the demo against the app started from its web.xml on its port (8084) and the sign-on stand-in on 8000.
 */
class WebAppTest {

    private static final String APP = "http://localhost:8084";

    private static HttpServer signOn;

    private static Server jetty;

    /**
     * JUnit's default per-method lifecycle makes a new client, with an empty cookie store, for
     * every test. Redirect handling is off so the tests can assert the 302 answers themselves.
     */
    private final CloseableHttpClient http = HttpClients.custom().disableRedirectHandling().build();

    @BeforeAll
    static void start() throws Exception {
        try {
            // The port is fixed because tests post to the sign-on server directly. On a
            // BindException signOn stays null, which stop() checks.
            signOn = SignOnServer.start(8000);
        } catch (BindException e) {
            // a stand-in started by hand (mvn -pl stubs exec:java) already answers there
        }
        jetty = new Server(8084);
        WebAppContext app = new WebAppContext("src/main/webapp", "/");
        // Parent-first loading lets the webapp use the classes already on the test classpath.
        app.setParentLoaderPriority(true);
        // what the container's scan finds in a full Jetty: JSP support for login.jsp and error.jsp
        app.addEventListener(new ServletContextListener() {
            @Override
            public void contextInitialized(ServletContextEvent event) {
                try {
                    // This runs while the context starts, so JSP support is in place when
                    // login.jsp is first requested. A ServletException is rethrown unchecked and
                    // makes Jetty's start fail.
                    new JettyJasperInitializer().onStartup(null, event.getServletContext());
                } catch (ServletException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        jetty.setHandler(app);
        jetty.start();
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
        // Null when port 8000 was already taken at start, so a server this class did not start is
        // left running.
        if (null != signOn) {
            signOn.stop(0);
        }
    }

    @Test
    void loginAnswersForRightAndWrongPassword() throws IOException {
        // Wrong password, right password, then a body with no password field: only the middle call
        // gets the success text.
        assertEquals("登录失败！", body(authenticate("{\"username\":\"admin\",\"password\":\"nope\"}")));
        assertEquals("登录成功！", body(authenticate("{\"username\":\"admin\",\"password\":\"changeme\"}")));
        assertEquals("登录失败！", body(authenticate("{\"username\":\"admin\"}")));
    }

    @Test
    void emptyUserIsRefusedWithTheAssertMessage() throws IOException {
        // An empty body makes the app answer 500 with its assertion message as the body. trim
        // drops whitespace around that text.
        HttpResponse empty = authenticate("");
        assertEquals(500, empty.getStatusLine().getStatusCode());
        assertEquals("用户信息不可为空！", body(empty).trim());
    }

    @Test
    void testPageIsGatedAndLogoutEndsTheSession() throws IOException {
        // The login page is rendered through JSP, and its form targets /authenticate.
        assertTrue(body(get("/login.jsp")).contains("/authenticate"));
        // Without a session /test redirects to login. An empty oauth parameter and the /test/oauth
        // path are refused the same way.
        assertEquals(APP + "/login.jsp", location(get("/test")));
        assertEquals(APP + "/login.jsp", location(get("/test?oauth=")));
        assertEquals(APP + "/login.jsp", location(get("/test/oauth")));
        // The session cookie from this call stays in the client's cookie store, so the next /test
        // is let through.
        authenticate("{\"username\":\"admin\",\"password\":\"changeme\"}");
        assertEquals("test", body(get("/test")));
        // Logout redirects to login and ends the session, so the following /test is refused again.
        assertEquals(APP + "/login.jsp", location(get("/logout")));
        assertEquals(APP + "/login.jsp", location(get("/test")));
    }

    @Test
    void signOnSetsThePrincipalAndAuditsMatchingRequests() throws Exception {
        // A non-empty oauth parameter redirects to the sign-on server's login instead, carrying a
        // query that must be sent back.
        String login = location(get("/test?oauth=1"));
        // The form repeats every query parameter of that redirect and adds the user's credentials.
        List<NameValuePair> form = new ArrayList<>(URLEncodedUtils.parse(URI.create(login), StandardCharsets.UTF_8));
        form.add(new BasicNameValuePair("username", "admin"));
        form.add(new BasicNameValuePair("password", "admin123"));
        HttpPost post = new HttpPost("http://localhost:8000/login");
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        // Sign-on redirects to the app's callback. Following that once more yields a redirect to
        // the original /test URL, which shows the session now holds the signed-in user.
        assertTrue(location(http.execute(new HttpGet(location(http.execute(post))))).startsWith(APP + "/test"));

        // A signed-in request whose audit record the loop below waits for.
        assertEquals("test", body(get("/test?page=1&mode=simple")));
        String kept = "";
        // Polls at most 50 times, 100 ms apart, about 5 seconds in all, until the audit listing
        // names the client.
        for (int i = 0; i < 50 && !kept.contains("demo004"); i++) {
            Thread.sleep(100); // the record is sent in the background
            kept = body(http.execute(new HttpGet("http://localhost:8000/api/auditing/auditing")));
        }
        // The last listing is passed as the failure message, so a failed run shows what was
        // recorded.
        assertTrue(kept.contains("\"client\":\"demo004\"") && kept.contains("\"username\":\"admin\""), kept);
    }

    @Test
    void usersAreListedForTheSignOnServer() throws IOException {
        // The app lists its users in the fields the sign-on server reads, with outerId first.
        assertTrue(body(get("/oauth/users")).contains("\"outerId\":\"1\",\"username\":\"admin\""));
    }

    /**
     * StringEntity with a charset sends the string as UTF-8 text/plain, not typed as JSON.
     */
    private HttpResponse authenticate(String json) throws IOException {
        HttpPost post = new HttpPost(APP + "/authenticate");
        post.setEntity(new StringEntity(json, StandardCharsets.UTF_8));
        return http.execute(post);
    }

    private HttpResponse get(String path) throws IOException {
        return http.execute(new HttpGet(APP + path));
    }

    /**
     * Decodes as UTF-8 so the Chinese messages compare as text, and reading the entity releases
     * the connection.
     */
    private static String body(HttpResponse response) throws IOException {
        return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
    }

    /**
     * Consumes the body first so the connection can be reused, then returns the redirect target. A
     * response without a Location header throws NullPointerException here.
     */
    private static String location(HttpResponse response) throws IOException {
        EntityUtils.consume(response.getEntity());
        return response.getFirstHeader("Location").getValue();
    }
}
