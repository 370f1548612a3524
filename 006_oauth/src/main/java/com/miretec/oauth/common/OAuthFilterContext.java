/*
 * Pairs a servlet request with its response so the authenticator receives both as one argument.
 */
package com.miretec.oauth.common;

import lombok.AllArgsConstructor;
import lombok.Getter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 过滤器上下文
 */
@Getter
@AllArgsConstructor
public class OAuthFilterContext {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
}
