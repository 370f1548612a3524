/*
 * Keeps routes in a two-level map from HTTP method to normalized path to handler. addMapping and
 * getMapping both pass paths through fix, so "platforms/" and "/platforms" resolve to the same
 * handler.
 */
package com.miretec.framework.core.mapping.impl;

import com.miretec.framework.core.enums.HttpMethod;
import com.miretec.framework.core.mapping.HttpMapping;
import com.miretec.framework.core.mapping.support.HttpHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 标准Map实现的路由映射
 * </p>
 */
public class SimpleHttpMapping implements HttpMapping {

    private final Map<HttpMethod, Map<String, HttpHandler>> handlerMapping = new HashMap<>();

    /**
     * 将指定路径和请求方式映射到指定的handler上
     */
    @Override
    public void addMapping(HttpMethod method, String path, HttpHandler handler) {

        Map<String, HttpHandler> mapper = handlerMapping.get(method);

        if (mapper == null) {
            mapper = new HashMap<>();
            handlerMapping.put(method, mapper);
        }

        // Registering the same method and normalized path again replaces the earlier handler.
        mapper.put(fix(path), handler);
    }

    /**
     * 将指定请求方法和路径与其handler对应
     */
    @Override
    public HttpHandler getMapping(HttpMethod method, String path) {

        Map<String, HttpHandler> handlerMap = handlerMapping.get(method);

        if (null != handlerMap) {
            return handlerMap.get(fix(path));
        }

        return null;
    }

    /**
     * 路径不标准情况的修复方法
     */
    @Override
    public String fix(String uri) {

        // Only one trailing slash is removed. An empty string or "/" both become "/".
        if (uri.endsWith("/")) uri = uri.substring(0, uri.length() - 1);

        return uri.startsWith("/") ? uri : "/" + uri;
    }
}
