/*
 * Servlet filter that gates each request on the "user" session attribute written by the SSO
 * session converter. A logged-in user sending an oauth parameter passes straight through. A
 * logged-in user on a path starting with /login is sent to "/". An anonymous user is sent to
 * /login unless the URI is exactly /login or /authenticate. Any other request continues down the
 * chain.
 */
package com.miretec.demo.core.auth;

import com.miretec.demo.entity.User;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

@WebFilter
public class AuthenticateFilter extends OncePerRequestFilter {

    /**
     * The match is exact, so only these two URIs are reachable without a session user; "/login/x"
     * is not.
     */
    private final List<String> authUrls = Arrays.asList("/login", "/authenticate");

    @Override
    protected void doFilterInternal(HttpServletRequest httpServletRequest,
                                    HttpServletResponse httpServletResponse,
                                    FilterChain filterChain) throws ServletException, IOException {

        String uri = httpServletRequest.getRequestURI();
        // getSession() creates a session when none exists, so a new visitor gets a null attribute
        // here rather than an error.
        User user = (User) httpServletRequest.getSession().getAttribute("user");

        // This check runs first so that a logged-in oauth callback to /login is not redirected to
        // "/" by the next rule.
        if (null != httpServletRequest.getParameter("oauth") && user != null) {
            filterChain.doFilter(httpServletRequest, httpServletResponse);
            return;
        }

        if (uri.startsWith("/login") && user != null) {
            httpServletResponse.sendRedirect("/");
            return;
        }
        // For example, an anonymous GET /dashboard is redirected to /login, while an anonymous
        // /authenticate passes through.
        if (!authUrls.contains(uri) && user == null) {
            httpServletResponse.sendRedirect("/login");
            return;
        }
        filterChain.doFilter(httpServletRequest, httpServletResponse);
    }

}
