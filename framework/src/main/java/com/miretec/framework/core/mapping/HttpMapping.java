package com.miretec.framework.core.mapping;

import com.miretec.framework.core.enums.HttpMethod;
import com.miretec.framework.core.mapping.support.HttpHandler;

/**
 * <p>
 * 路由映射
 * </p>
 */
public interface HttpMapping {

    /**
     * 将指定路径和请求方式映射到指定的handler上
     */
    void addMapping(HttpMethod method, String path, HttpHandler handler);

    /**
     * 将指定请求方法和路径与其handler对应
     */
    HttpHandler getMapping(HttpMethod method, String path);

    /**
     * 路径不标准情况的修复方法
     */
    String fix(String uri);

}
