/*
 * Audits application responses when the current client's properties enable auditing. Each request
 * not matched by the exclude patterns runs with a wrapper that buffers the response body; after
 * the chain returns, the body is copied to the real response and the captured request is submitted
 * to the shared auditing context if it qualifies. A request to /auditing/refresh is answered
 * directly with the result of reloading the strategies.
 */
package com.miretec.oauth.filter;

import com.miretec.oauth.common.AuditingContext;
import com.miretec.oauth.common.OAuthContext;
import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.entry.auditing.AuditingRequest;
import com.miretec.oauth.utils.JacksonUtil;
import com.miretec.oauth.wrapper.AuditingResponseWrapper;

import java.io.IOException;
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

import org.apache.commons.lang3.BooleanUtils;

/**
 * 审计过滤器：开启审计时，将匹配审计策略的请求结果提交到认证中心；/auditing/refresh 重新加载策略
 */
@WebFilter(filterName = "auditing-filter", urlPatterns = "/*",
        initParams = @WebInitParam(name = "exclude", value = "/oauth/*;/oauth/sync/*"))
public class AuditingFilter implements Filter {

    public static final String REFRESH_URI = "/auditing/refresh";

    private List<String> excludes;

    @Override
    public void init(FilterConfig filterConfig) {
        excludes = SSOAuthenticationFilter.excludes(filterConfig);
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        OAuth2SsoProperties properties = OAuthContext.getProperties();
        // With no client yet or auditing off, every request passes untouched, and the refresh URI
        // then reaches the application too.
        if (null == properties || !BooleanUtils.isTrue(properties.getAuditing())
                || SSOAuthenticationFilter.matches(request.getRequestURI(), excludes)) {
            chain.doFilter(request, response);
            return;
        }
        if (REFRESH_URI.equals(request.getRequestURI())) {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json");
            response.getWriter().write(JacksonUtil.toJson(AuditingContext.sharedContext().refresh()));
            return;
        }
        // The wrapper holds the body so it can be read for auditing and still be sent afterwards.
        AuditingResponseWrapper wrapper = new AuditingResponseWrapper(response);
        // on an exception the container answers with its error page, so nothing is copied
        chain.doFilter(request, wrapper);
        // Copied before the audit runs, so the client receives the body even if auditing throws.
        wrapper.copyBodyToResponse();
        AuditingRequest auditing = AuditingRequest.accept(request, wrapper);
        if (BooleanUtils.isTrue(auditing.getAvailable())) {
            AuditingContext.sharedContext().audit(auditing);
        }
    }

    @Override
    public void destroy() {
    }
}
