/*
 * Completes the authorization-code callback: exchanges the code for a token, loads the server's
 * user info, converts it to a local user and stores it in the session through the configured
 * converter. Token cookies and the redirect come only after the session accepts the user; the
 * target is the converter's URI, else a local one, else "/".
 */
package com.miretec.oauth.filter;

import com.miretec.oauth.common.OAuth2PostAware;
import com.miretec.oauth.configuration.DefaultSessionConverter;
import com.miretec.oauth.domain.OAuthSSOToken;
import com.miretec.oauth.domain.raw.SSOUserInfo;
import com.miretec.oauth.utils.UserConvertUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 授权回调过滤器：以授权码换取令牌，写入令牌Cookie，建立会话后跳回原地址
 */
@WebFilter(filterName = "authentication-filter", urlPatterns = "/oauth/callback")
public class SSORedirectFilter extends OAuth2PostAware implements Filter {

    /** 未指定跳转地址时，只接受本站地址 */
    private final DefaultSessionConverter localRedirect = new DefaultSessionConverter();

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        // 使用与授权请求相同的回调地址换取令牌
        OAuthSSOToken token = authenticationEntryPoint.getAccessToken(request.getParameter("code"),
                "authorization_code", request.getParameter("redirect"));
        // A response without an access token is treated the same as a failed exchange.
        if (null == token || null == token.getAccessToken()) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "授权码无效，获取令牌失败！");
            return;
        }

        SSOUserInfo userInfo = authenticationEntryPoint.getUserInfo(token.getAccessToken());
        Object user = UserConvertUtils.convert(client.getUserService(), userInfo);
        // The session converter decides whether the user may log in; a null user from conversion
        // is passed to it too.
        if (!client.getSessionConverter().convert(request.getSession(), user)) {
            // the converter may already have answered
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "用户无权登录系统！");
            }
            return;
        }
        // Cookies are added only after a successful session login, so a rejected user receives no
        // token cookies.
        for (Cookie cookie : token.toCookies()) {
            response.addCookie(cookie);
        }

        String target = client.getSessionConverter().expectRedirectUri(request);
        if (null == target) {
            target = localRedirect.expectRedirectUri(request);
        }
        response.sendRedirect(null == target ? "/" : target);
    }

    @Override
    public void destroy() {
    }
}
