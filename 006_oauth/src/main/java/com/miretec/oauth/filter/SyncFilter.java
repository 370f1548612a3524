package com.miretec.oauth.filter;

import com.miretec.oauth.common.sync.SyncRequestAcceptor;
import com.miretec.oauth.common.sync.SyncRequestListener;
import com.miretec.oauth.common.sync.methods.PatchSyncRequestAcceptor;
import com.miretec.oauth.common.sync.methods.PostSyncRequestAcceptor;
import com.miretec.oauth.common.sync.support.SyncRequestEvent;
import com.miretec.oauth.utils.JacksonUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 数据同步过滤器：POST 新增，PATCH 新增并更新，结果以JSON返回
 */
@WebFilter(filterName = "sync-filter", urlPatterns = "/oauth/sync/*")
public class SyncFilter implements Filter, SyncRequestListener {

    /**
     * List order decides which acceptor wins when both would accept; the list is fixed-size.
     */
    private final List<SyncRequestAcceptor> acceptors = Arrays.asList(new PostSyncRequestAcceptor(), new PatchSyncRequestAcceptor());

    @Override
    public void init(FilterConfig filterConfig) {
        for (SyncRequestAcceptor acceptor : acceptors) {
            acceptor.setListener(this);
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        for (SyncRequestAcceptor acceptor : acceptors) {
            if (acceptor.accept(request)) {
                acceptor.sync(request, response);
                return;
            }
        }
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "不支持的同步方式！");
    }

    @Override
    public void onSuccess(SyncRequestEvent<?> event) throws IOException {
        write(event, HttpServletResponse.SC_OK);
    }

    @Override
    public void onFailed(SyncRequestEvent<?> event) throws IOException {
        // A failure carrying an exception exposes that exception's message in the response;
        // otherwise the event's own message is kept.
        if (null != event.getError()) {
            event.setMessage(event.getError().getMessage());
        }
        write(event, HttpServletResponse.SC_BAD_REQUEST);
    }

    /**
     * Status and charset are set before getWriter, so the writer uses UTF-8.
     */
    private void write(SyncRequestEvent<?> event, int status) throws IOException {
        HttpServletResponse response = event.getResponse();
        response.setStatus(status);
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        response.getWriter().write(JacksonUtil.toJson(event));
    }

    @Override
    public void destroy() {
    }
}
