/*
 * Redirects any HTTP request with no signed-in user to /login.jsp, unless the URI is one of the
 * public paths. Signed-in users who ask for a /login path are sent to the root instead. A request
 * with an oauth parameter from a signed-in user passes through unchecked. The UserDAO comes from
 * the shared injection loader when the filter is built, so a UserDAO bean must already be
 * registered by then.
 */
package com.miretec.demo.core.auth;

import com.miretec.demo.dao.UserDAO;
import com.miretec.demo.entity.User;
import com.miretec.framework.core.inject.AbstractPostBean;
import com.miretec.framework.core.inject.InjectionLoader;
import com.miretec.framework.core.web.WebExchange;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebFilter(urlPatterns = "/*", filterName = "authFilter")
public class AuthenticateFilter extends AbstractPostBean implements Filter {

    /**
     * Each entry matches the URI exactly, or as a prefix followed by a slash (see containsPath).
     */
    private final List<String> authUrls = Arrays.asList("/login.jsp", "/authenticate", "/oauth");
    // taken from the framework: the container reads @Resource on a filter field as a JNDI resource and fails without one
    private final UserDAO userDAO = InjectionLoader.sharedLoader().getBeansOfType(UserDAO.class).get(0);

    // seeds the default administrator account
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.userDAO.insert(User.create().setName("管理员").setUsername("admin").setPassword("changeme").setPhone("13800000000"));
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Requests that are not HTTP skip every check and go straight down the chain.
        if(request instanceof HttpServletRequest && response instanceof HttpServletResponse){
            HttpServletRequest httpServletRequest = (HttpServletRequest) request;
            HttpServletResponse httpServletResponse = (HttpServletResponse) response;
            final String uri = httpServletRequest.getRequestURI();
            User user = new WebExchange(httpServletRequest, httpServletResponse).getPrincipal();
            // requests carrying an oauth parameter are handled by the oauth client, which runs first and signs the user in
            if(null != request.getParameter("oauth") && user != null){
                chain.doFilter(request, response);
                return;
            }
            // The prefix also covers /login.jsp, so a signed-in user who opens the login page is
            // sent to / instead.
            if(uri.startsWith("/login") && user != null){
                httpServletResponse.sendRedirect("/");
                return;
            }
            // Example: /orders with no user is not listed, so it redirects. /oauth/callback
            // matches /oauth plus a slash, so it passes on. /oauthx matches neither test, so it
            // redirects.
            if(!containsPath(httpServletRequest.getRequestURI()) && null == user){
                httpServletResponse.sendRedirect("/login.jsp");
                return;
            }
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {

    }

    private boolean containsPath(final String uri){
        for (String pattern : this.authUrls){
            if(uri.equals(pattern) || uri.startsWith(pattern + "/")){
                return true;
            }
        }
        return false;
    }
}
