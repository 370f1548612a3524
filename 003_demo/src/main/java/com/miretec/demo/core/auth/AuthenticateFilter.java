/*
 * Servlet filter mapped to every path that rejects HTTP requests whose Authorization header does
 * not exactly match the configured "auth.token" value. Paths under /images and non-HTTP requests
 * go through without a check. A rejected request gets status 401 and a UTF-8 JSON error body, and
 * the chain is not continued. Extending AbstractPostBean means that constructing the filter runs
 * the framework's injection and post-processors on it.
 */
package com.miretec.demo.core.auth;

import com.alibaba.fastjson.JSON;
import com.miretec.demo.config.Settings;
import com.miretec.demo.core.HttpConstants;
import com.miretec.framework.core.inject.AbstractPostBean;
import com.miretec.demo.model.Result;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Checks every URL. Requests without the Authorization header set by "auth.token" get a 401 JSON body, except
 * paths under /images.
 */
@WebFilter(filterName = "authFilter", urlPatterns = "/*")
public class AuthenticateFilter extends AbstractPostBean implements Filter {

    /**
     * Read once when the class loads, so changing the setting later has no effect until a restart.
     */
    private static final String TOKEN = Settings.get("auth.token");

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if ((request instanceof HttpServletRequest) && (response instanceof HttpServletResponse)) {
            HttpServletRequest httpServletRequest = (HttpServletRequest) request;
            HttpServletResponse httpServletResponse = (HttpServletResponse) response;


            // The image check comes first, so image paths never compare the header; any other
            // request needs an exact, case-sensitive match of the whole header value.
            if (!(isImagePath(httpServletRequest) || TOKEN.equals(httpServletRequest.getHeader("Authorization")))) {
                httpServletResponse.setStatus(HttpConstants.STATUS_DENIED);
                // Encoding and content type are set before getWriter is called, because the
                // servlet API ignores an encoding set after the writer has been obtained.
                response.setCharacterEncoding("UTF-8");
                response.setContentType(HttpConstants.MIME_JSON);
                JSON.writeJSONString(response.getWriter(), Result.error("您没有权限访问接口！"));
                return;
            }
        }


        // Reached by allowed HTTP requests and by any request that is not HTTP.
        chain.doFilter(request, response);

    }

    @Override
    public void destroy() {

    }

    private static boolean isImagePath(HttpServletRequest request) {
        String servletPath = request.getServletPath();
        String pathInfo = request.getPathInfo();
        // Null parts count as empty, so servletPath "/images" and pathInfo "/a.png" give
        // "/images/a.png", which passes; "/imagesX" fails because only the exact segment or a
        // following slash matches.
        String path = (servletPath != null ? servletPath : "") + (pathInfo != null ? pathInfo : "");
        return path.equals("/images") || path.startsWith("/images/");
    }
}
