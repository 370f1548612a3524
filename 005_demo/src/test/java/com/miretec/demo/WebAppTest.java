/*
 * Starts the demo in an embedded Jetty on port 8085, with Spring bootstrapped through
 * WebInitializer, plus a SignOnServer on port 8000, and checks the sign-on flow and the users
 * listing over HTTP. start() must run before the tests and stop() after them. The client never
 * follows redirects and has one cookie store per test instance, so the session built in
 * signOnPutsTheSeededAdminInTheSession lasts only within that method.
 */
package com.miretec.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretec.demo.config.WebInitializer;
import com.miretec.stubs.SignOnServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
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
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.web.SpringServletContainerInitializer;

/**
 * Tests the demo against the app started from its web.xml and WebInitializer on its port (8085) and the
 * sign-on stand-in on 8000.
 */
class WebAppTest {

    private static final String APP = "http://localhost:8085";

    private static HttpServer signOn;

    private static Server jetty;

    private final CloseableHttpClient http = HttpClients.custom().disableRedirectHandling().build();

    @BeforeAll
    static void start() throws Exception {
        try {
            signOn = SignOnServer.start(8000);
        } catch (BindException e) {
            // a stand-in started by hand (mvn -pl stubs exec:java) already answers there
        }
        jetty = new Server(8085);
        WebAppContext app = new WebAppContext("src/main/webapp", "/");
        app.setParentLoaderPriority(true);
        // what a full Jetty does after its scan finds WebInitializer
        app.addEventListener(new ServletContextListener() {
            @Override
            public void contextInitialized(ServletContextEvent event) {
                try {
                    // Hands WebInitializer to Spring's initializer as the only discovered class.
                    // Spring then creates it and registers the DispatcherServlet while the context
                    // starts. A ServletException is rethrown unchecked and stops Jetty from
                    // starting.
                    new SpringServletContainerInitializer().onStartup(Collections.singleton(WebInitializer.class), event.getServletContext());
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
        // Null when port 8000 was already bound at start, so a server started elsewhere keeps
        // running.
        if (null != signOn) {
            signOn.stop(0);
        }
    }

    @Test
    void signOnPutsTheSeededAdminInTheSession() throws IOException {
        // /users without a session redirects to /login, and so does a request with an empty oauth
        // parameter.
        assertEquals(APP + "/login", location(http.execute(new HttpGet(APP + "/users"))));
        assertEquals(APP + "/login", location(http.execute(new HttpGet(APP + "/users?oauth="))));

        // A non-empty oauth parameter redirects to the sign-on server's login, whose query
        // parameters are echoed back in the form.
        String login = location(http.execute(new HttpGet(APP + "/users?oauth=1")));
        List<NameValuePair> form = new ArrayList<>(URLEncodedUtils.parse(URI.create(login), StandardCharsets.UTF_8));
        form.add(new BasicNameValuePair("username", "admin"));
        form.add(new BasicNameValuePair("password", "admin123"));
        HttpPost post = new HttpPost("http://localhost:8000/login");
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        // The sign-on answer redirects to the app's callback. The callback's own redirect back to
        // /users shows that sign-in succeeded.
        assertTrue(location(http.execute(new HttpGet(location(http.execute(post))))).startsWith(APP + "/users"));

        // With the session cookie now in the client, /users returns the signed-in user as JSON,
        // and the assert expects id 1 with username admin.
        String user = body(http.execute(new HttpGet(APP + "/users")));
        assertTrue(user.contains("\"id\":1,\"name\":\"管理员\",\"username\":\"admin\""), user);
    }

    @Test
    void usersAreListedForTheSignOnServer() throws IOException {
        String users = body(http.execute(new HttpGet(APP + "/oauth/users")));
        // The listing exposes the app's user under the sign-on fields outerId, username and name,
        // in that order.
        assertTrue(users.contains("\"outerId\":\"1\",\"username\":\"admin\",\"name\":\"管理员\""), users);
    }

    private static String body(HttpResponse response) throws IOException {
        return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
    }

    /**
     * Consumes the body so the connection can be reused, then returns the redirect target. It
     * throws NullPointerException when there is no Location header.
     */
    private static String location(HttpResponse response) throws IOException {
        EntityUtils.consume(response.getEntity());
        return response.getFirstHeader("Location").getValue();
    }
}
