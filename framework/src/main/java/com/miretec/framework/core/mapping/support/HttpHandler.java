package com.miretec.framework.core.mapping.support;

import com.miretec.framework.core.web.WebExchange;

import javax.servlet.ServletException;

/**
 * <p>
 *  路由处理器
 * </p>
 */
public interface HttpHandler {

    /**
     * 调用方法的处理
     */
    Object handle(WebExchange exchange) throws ServletException;

}
