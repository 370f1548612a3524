/*
 * Static helpers that read the request and response that Spring's RequestContextHolder binds to
 * the current thread, and derive from them the cookies, a credential and whether the call is an
 * OAuth one. Every lookup passes the same holder check, so outside a servlet request the helpers
 * give empty results or false. The exception is sendError, which throws in that case.
 * getCredential builds on getCookies, and sendError writes an error page and logs the user out
 * through the SSO client entry point.
 */
package com.miretec.oauth.spring.utils;

import com.miretec.oauth.client.OAuth2SsoClientInitializer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * @Desc request容器
 */
public final class RequestContext {
    private final static Logger log = LoggerFactory.getLogger(RequestContext.class);


    public static final String AUTHORIZATION_KEY = "Authorization";


    /**
     * 获取当前请求
     *
     * @return 当前请求
     */
    public static Optional<HttpServletRequest> getRequest() {
        final RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // Any other RequestAttributes type, or none at all when no request is bound to this
        // thread, yields empty.
        if (attributes instanceof ServletRequestAttributes) {
            final ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) attributes;
            return Optional.of(servletRequestAttributes.getRequest());
        }
        return Optional.empty();
    }

    /**
     * 获取response & request
     *
     * @return 当前response & request
     */
    public static BiOptional<HttpServletRequest, HttpServletResponse> getRequestResponse() {
        final RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes instanceof ServletRequestAttributes) {
            final ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) attributes;
            // ofNullable because the attributes may hold no response; BiOptional.ifPresent then
            // does nothing.
            return BiOptional.ofNullable(servletRequestAttributes.getRequest(), servletRequestAttributes.getResponse());
        }
        return BiOptional.empty();
    }

    /**
     * 获取当前response
     *
     * @return 当前response
     */
    public static Optional<HttpServletResponse> getResponse() {
        final RequestAttributes attributes = RequestContextHolder.getRequestAttributes();

        if (attributes instanceof ServletRequestAttributes) {
            final ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) attributes;
            return Optional.ofNullable(servletRequestAttributes.getResponse());
        }

        return Optional.empty();
    }

    /**
     * 获取cookie列表
     *
     * @return cookie列表
     */
    public static List<Cookie> getCookies() {
        // The servlet API returns null, not an empty array, when the request has no cookies; both
        // that and a missing request give an empty list.
        return getRequest()
                .flatMap(request -> Optional.ofNullable(request.getCookies()))
                .map(cookies -> Arrays.stream(cookies).collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }

    /**
     * 根据特定条件获取列表
     *
     * @param predicate 过滤条件
     * @return cookie列表
     */
    public static List<Cookie> getCookies(Predicate<? super Cookie> predicate) {
        return getRequest()
                .flatMap(request -> Optional.ofNullable(request.getCookies()))
                .map(cookies -> Arrays.stream(cookies).filter(predicate).collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }


    /**
     * 纪录用户，登陆检查使用
     */
    public static Optional<String> getCredential() {
        // The header comes first and the cookie second. A non-blank Authorization header wins; if
        // it is missing or blank (say "  "), the value of some cookie named Authorization is used,
        // and with neither the result is empty. Wrapping in Optional::of lets orElseGet supply the
        // fallback Optional.
        return getRequest().map(request -> request.getHeader(AUTHORIZATION_KEY))
                .filter(StringUtils::isNotBlank)
                .map(Optional::of)
                .orElseGet(() -> getCookies(cookie -> AUTHORIZATION_KEY.equals(cookie.getName())).stream().findAny().map(Cookie::getValue));
    }


    /**
     * 判断是否为oauth请求
     *
     * @return true/false
     */
    public static boolean isOAuth() {
        // The URI test is a case-sensitive substring match, so /api/oauthToken counts but /OAUTH
        // does not; a blank oauth parameter or header counts for nothing.
        return getRequest().map(request ->
                Stream.of(request.getParameter("oauth"), request.getHeader("oauth"))
                        .anyMatch(StringUtils::isNotBlank) || request.getRequestURI().contains("oauth")
        ).orElse(false);
    }

    /**
     * Matches a cookie named oauth in any letter case; a request without cookies gives false.
     */
    private boolean cookieOAuth(HttpServletRequest request) {
        return request.getCookies() != null && Arrays.stream(request.getCookies()).anyMatch(cookie -> cookie.getName().equalsIgnoreCase("oauth"));
    }

    /**
     * 异常时返回
     *
     * @param message 错误信息
     */
    public static void sendError(String message) {
        log.error(message);
        // A response is required: with none bound to the thread, a NullPointerException is thrown
        // after the message has already been logged.
        getResponse().map(response -> {
            // The status is always 200, so callers see the error only in the body.
            response.setStatus(HttpStatus.OK.value());
            // Encoding and content type are set before getWriter is first called, because the
            // servlet writer takes its charset at that moment.
            response.setCharacterEncoding("UTF-8");
            response.setContentType(ContentType.TEXT_HTML.getMimeType());
            getRequest().ifPresent(request -> OAuth2SsoClientInitializer.entryPoint().logout(request));
            try {
                // A write failure is printed, not rethrown, so sendError still returns normally.
                response.getWriter().write(message);
                response.getWriter().flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }).orElseThrow(() -> new NullPointerException("响应为空！"));
    }
}
