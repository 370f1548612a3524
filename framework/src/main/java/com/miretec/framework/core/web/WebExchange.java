/*
 * Wraps one servlet request and response for a handler. It reads the body once and caches it,
 * converts parameters with fastjson, and keeps the logged-in principal in the HTTP session under
 * PRINCIPAL. getBody(Class) goes through getBody(), so both share the cached text.
 */
package com.miretec.framework.core.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 一次请求的上下文：请求与响应、请求体、参数与会话中的登录用户
 * </p>
 */
@Getter
@RequiredArgsConstructor
public class WebExchange {

    /**
     * 会话中保存登录用户的属性名
     */
    public static final String PRINCIPAL = "principal";

    private final HttpServletRequest request;

    private final HttpServletResponse response;

    // 请求体只能读取一次，读取后缓存
    private String body;

    /**
     * 请求体文本（未声明编码时按UTF-8），无请求体时为空字符串
     */
    public String getBody() {
        // Null means not yet read. An empty body is cached as "", so the request is still read
        // only once.
        if (body == null) {
            try {
                // 未声明编码的请求体按UTF-8读取
                if (request.getCharacterEncoding() == null) {
                    // The servlet API applies an encoding only if it is set before getReader is
                    // called, so this step must come first.
                    request.setCharacterEncoding("UTF-8");
                }
                // lines() drops line terminators and joining puts back only "\n" between lines, so
                // "\r\n" endings and a final newline are lost.
                body = request.getReader().lines().collect(Collectors.joining("\n"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return body;
    }

    /**
     * 将JSON请求体转换为指定类型，请求体为空时返回null
     */
    public <T> T getBody(Class<T> type) {
        String text = getBody();
        // Blank covers whitespace-only bodies as well. Anything else is parsed by fastjson, and
        // malformed JSON throws its parse exception.
        return StringUtils.isBlank(text) ? null : JSON.parseObject(text, type);
    }

    public String getParam(String name) {
        return request.getParameter(name);
    }

    /**
     * 参数转换为默认值的类型，参数为空时返回默认值
     */
    @SuppressWarnings("unchecked")
    public <T> T getParam(String name, T defaultValue) {
        String value = getParam(name);
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        // With a null default, the raw string is returned uncast. Otherwise TypeUtils converts to
        // the default's runtime class: for example, getParam("page", 1) on "3" gives Integer 3.
        return defaultValue == null ? (T) value : (T) TypeUtils.castToJavaBean(value, defaultValue.getClass());
    }

    /**
     * 会话中的登录用户，未登录时为null
     */
    @SuppressWarnings("unchecked")
    public <T> T getPrincipal() {
        // getSession(false) reads without creating a session.
        HttpSession session = request.getSession(false);
        return session == null ? null : (T) session.getAttribute(PRINCIPAL);
    }

    public void authenticated(Object principal) {
        // getSession() creates a session if none exists, so logging in also starts one.
        request.getSession().setAttribute(PRINCIPAL, principal);
    }

    public void logout() {
        HttpSession session = request.getSession(false);
        if (session != null) {
            // Invalidating drops the principal together with every other session attribute.
            session.invalidate();
        }
    }
}
