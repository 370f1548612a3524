/*
 * Decides for each request whether the caller holds a usable OAuth token, through a lazily created
 * singleton that uses the client and authenticationEntryPoint it inherits from OAuth2PostAware.
 * checkStatus is a pre-check that lets static resources and allowed URIs pass. authenticate then
 * parses the request, skips auth requests, validates the access token, falls back to the refresh
 * token, and finally redirects or fails. A valid token fills the HTTP session through the session
 * converter unless that converter already reports the session complete.
 */
package com.miretec.oauth.common.auth;

import com.miretec.oauth.common.OAuth2PostAware;
import com.miretec.oauth.common.OAuthFilterContext;
import com.miretec.oauth.domain.OAuthSSOToken;
import com.miretec.oauth.domain.raw.SSOUserInfo;
import com.miretec.oauth.utils.OAuthRequestParser;
import com.miretec.oauth.utils.UserConvertUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 授权校验器<br/>
 * 如果请求的是OAuth授权请求，则跳过校验 <br/>
 * 按照顺序依次校验 AccessToken 以及 RefreshToken的合法性，如果合法，则通过。<br/>
 * 如果AccessToken非法，并且RefreshToken合法，则会生成新的Token，并添加到Cookie中。 <br/>
 * 如果AccessToken和RefreshToken都非法，则根据配置重定向到授权地址或返回失败
 */
public class OAuthAuthenticator extends OAuth2PostAware {

    /**
     * Matched with endsWith against getRequestURI, which excludes the query string, so
     * /app/main.js?v=2 still counts as a static resource.
     */
    private static final List<String> RESOURCE_TYPES = Arrays.asList(".js", ".css", ".ico", ".jpg", ".png", ".svg", ".gif", ".eot", ".ttf", ".woff");

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and JVM class
     * initialization runs that construction once.
     */
    private static class SingletonHolder {
        private static final OAuthAuthenticator INSTANCE = new OAuthAuthenticator();
    }

    public static OAuthAuthenticator getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * True when the URI is a static resource or matches an allowed URI: such a request passes untouched.
     */
    public boolean checkStatus(HttpServletRequest request) {
        return !isNotStaticResource(request.getRequestURI()) || checkAllowed(request.getRequestURI(), client.getProperties().getAllowUris());
    }

    public AuthStatus authenticate(OAuthFilterContext context) throws IOException {
        HttpServletRequest request = context.getRequest();
        HttpServletResponse response = context.getResponse();
        OAuthRequestParser parsed = OAuthRequestParser.parse(request);

        // 授权请求，跳过校验
        String accessToken = parsed.getAccessToken();
        // The auth-request check comes before any token check, so a request carrying a token still
        // returns SKIP here.
        if (parsed.isAuthRequest()) {
            return AuthStatus.SKIP;
        }

        // 校验成功
        boolean tokenValid = accessToken != null && authenticationEntryPoint.checkAccessToken(accessToken);
        // If the session cannot be filled for a valid (or refreshed) token, REDIRECT is returned
        // without writing a redirect to the response.
        if (tokenValid) {
            if (authenticateSuccess(request, accessToken)) {
                return AuthStatus.SUCCESS;
            } else {
                return AuthStatus.REDIRECT;
            }
        }

        // 校验是否含有 refresh_token
        String refreshToken = parsed.getRefreshToken();
        // Reached only when the access token is missing or rejected; a missing refresh token also
        // passes through and yields null.
        String refreshedToken = refreshAccessToken(response, refreshToken);
        if (null != refreshedToken) {
            return authenticateSuccess(request, refreshedToken) ? AuthStatus.SUCCESS : AuthStatus.REDIRECT;
        }

        // 跳转或返回失败
        if (parsed.needRedirect() || client.getProperties().isAutoRedirect()) {
            response.addCookie(new Cookie("oauth", "1"));
            authenticationEntryPoint.logout(request);
            response.sendRedirect(authenticationEntryPoint.redirectUrl(parsed));
            return AuthStatus.REDIRECT;
        }
        return AuthStatus.FAIL;
    }

    /**
     * Returns true at once when the converter reports the session complete; otherwise fetches user
     * info for the token, exposes it as the user request attribute, converts it through the
     * configured user service and returns whatever the converter's convert reports. getSession
     * creates a session if none exists.
     */
    private boolean authenticateSuccess(HttpServletRequest request, String accessToken) {
        HttpSession session = request.getSession();
        if (!client.getSessionConverter().isComplete(session)) {
            SSOUserInfo userInfo = authenticationEntryPoint.getUserInfo(accessToken);
            request.setAttribute("user", userInfo);
            Object user = UserConvertUtils.convert(client.getUserService(), userInfo);
            return client.getSessionConverter().convert(session, user);
        }
        return true;
    }

    /**
     * A null refresh token or a failed refresh returns null. On success the new tokens are
     * written as cookies so later requests carry them, and the new access token is returned.
     */
    private String refreshAccessToken(HttpServletResponse response, String refreshToken) {
        if (null != refreshToken) {
            OAuthSSOToken refreshedToken = authenticationEntryPoint.refreshAccessToken(refreshToken);
            if (null == refreshedToken) {
                return null;
            }
            // 把新的accessToken刷到客户端
            for (Cookie cookie : refreshedToken.toCookies()) {
                response.addCookie(cookie);
            }
            return refreshedToken.getAccessToken();
        }
        return null;
    }

    /**
     * 校验是否为非静态资源
     *
     * @param requestURI 请求资源
     * @return 是否不是静态资源
     */
    private boolean isNotStaticResource(String requestURI) {
        for (String type : RESOURCE_TYPES) {
            if (requestURI.endsWith(type)) {
                return false;
            }
        }
        return true;
    }

    private boolean checkAllowed(String uri, Set<String> uris) {
        for (String perUri : uris) {
            if ((perUri.endsWith("/**")
                    && uri.startsWith(perUri.substring(0, perUri.indexOf("/**"))))
                    || uri.equals(perUri)) {
                return true;
            }
        }
        return false;
    }
}
