/*
 * Guards every request with single sign-on. Excluded paths and requests whose status the
 * authenticator already accepts go straight on; the rest are authenticated, and the chain
 * continues unless the authenticator answered with a redirect. The class also holds the
 * exclude-pattern parsing and matching that AuditingFilter reuses.
 */
package com.miretec.oauth.filter;

import com.miretec.oauth.common.OAuthFilterContext;
import com.miretec.oauth.common.auth.AuthStatus;
import com.miretec.oauth.common.auth.OAuthAuthenticator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.annotation.WebInitParam;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * 单点登录认证过滤器。除认证器已写出跳转的请求外，其余请求继续交给应用处理
 */
@WebFilter(filterName = "oauth-filter", urlPatterns = "/*",
        initParams = @WebInitParam(name = "exclude", value = "/oauth/*;/oauth/sync/*"))
public class SSOAuthenticationFilter implements Filter {

    private List<String> excludes;

    @Override
    public void init(FilterConfig filterConfig) {
        excludes = excludes(filterConfig);
    }

    /**
     * The "exclude" init parameter: patterns separated by semicolons.
     */
    static List<String> excludes(FilterConfig filterConfig) {
        // A missing or blank parameter gives an empty list, so nothing is excluded; "a; b" yields
        // "a" and "b".
        List<String> excludes = new ArrayList<>();
        String exclude = filterConfig.getInitParameter("exclude");
        if (StringUtils.isNotBlank(exclude)) {
            for (String pattern : exclude.split(";")) {
                excludes.add(pattern.trim());
            }
        }
        return excludes;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        OAuthAuthenticator authenticator = OAuthAuthenticator.getInstance();
        // Short-circuit order matters: authenticate runs only when the path is not excluded and
        // checkStatus returned false.
        if (isExcluded(request.getRequestURI()) || authenticator.checkStatus(request)
                || authenticator.authenticate(new OAuthFilterContext(request, response)) != AuthStatus.REDIRECT) {
            chain.doFilter(request, response);
        }
    }

    /**
     * "/a/*" matches "/a" and everything below it; any other pattern must match exactly.
     */
    public static boolean matches(String uri, List<String> patterns) {
        for (String pattern : patterns) {
            if (pattern.endsWith("/*") ? (uri + "/").startsWith(pattern.substring(0, pattern.length() - 1)) : uri.equals(pattern)) {
                return true;
            }
        }
        return false;
    }

    private boolean isExcluded(String uri) {
        return matches(uri, excludes);
    }

    @Override
    public void destroy() {
    }
}
