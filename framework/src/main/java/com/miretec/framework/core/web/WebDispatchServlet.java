/*
 * Acts as the single servlet entry point. Each HTTP verb override maps to a framework HttpMethod
 * and calls handle. handle looks up a handler by method and request URI through the shared
 * ApplicationInitializer, runs it with a fresh WebExchange, and serializes any result it returns.
 * Unmatched requests get a 404 with the URI in the message.
 */
package com.miretec.framework.core.web;

import com.alibaba.fastjson.JSON;
import com.miretec.framework.core.ApplicationInitializer;
import com.miretec.framework.core.enums.HttpMethod;
import com.miretec.framework.core.mapping.support.HttpHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * 对http默认处理的重写
 * </p>
 */
@WebServlet(name = "dispatcher-servlet", loadOnStartup = 0)
public class WebDispatchServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        handle(HttpMethod.GET, req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        handle(HttpMethod.POST, req, resp);
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        handle(HttpMethod.PUT, req, resp);
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        handle(HttpMethod.DELETE, req, resp);
    }

    @Override
    protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // DispatchBeanProcessor registers only GET, POST, PUT and DELETE, so HEAD and OPTIONS find
        // no annotation-scanned handler.
        handle(HttpMethod.HEAD, req, resp);
    }

    @Override
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        handle(HttpMethod.OPTIONS, req, resp);
    }

    // 实现handler方法调用
    private void handle(HttpMethod method, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // Per the servlet API, the lookup key is the request URI: it includes any context path and
        // omits the query string.
        HttpHandler handler = ApplicationInitializer.sharedApplication().getMapping(method, req.getRequestURI());
        // The encoding is set before any writer is obtained, so text and JSON output are UTF-8.
        resp.setCharacterEncoding("UTF-8");
        if (null != handler) {
            WebExchange exchange = new WebExchange(req, resp);
            Object result = handler.handle(exchange);

            // handler后处理
            if (null != result) {
                // Strings are sent as plain text. Any other object is serialized as JSON with
                // fastjson.
                if (result instanceof String) {
                    resp.setContentType("text/plain");
                    resp.getWriter().write((String) result);
                } else {
                    resp.setContentType("application/json");
                    JSON.writeJSONString(resp.getWriter(), result);
                }
            }
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "请求的路径未找到！" + req.getRequestURI());
        }
    }
}
