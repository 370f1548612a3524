/*
 * Answers /oauth/users with the JSON list from the provider the application bound, or an empty
 * list when none is bound; the request never continues down the chain.
 */
package com.miretec.oauth.filter;

import com.miretec.oauth.configuration.sync.SyncUserProvider;
import com.miretec.oauth.domain.raw.LocalUser;
import com.miretec.oauth.utils.CastUtils;
import com.miretec.oauth.utils.JacksonUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;

/**
 * 用户列表过滤器：以JSON返回绑定的用户提供器给出的本地用户
 */
@WebFilter(filterName = "sync-user-filter", urlPatterns = "/oauth/users")
public class SyncUserFilter implements Filter {

    /**
     * Static and volatile, so a binding made on any thread is seen by later requests on every
     * filter instance.
     */
    private static volatile SyncUserProvider<?> provider;

    /**
     * 绑定应用的用户提供器
     */
    public static void bind(SyncUserProvider<?> userProvider) {
        provider = userProvider;
    }

    public static <T> SyncUserProvider<T> sharedProvider() {
        // Unchecked cast to the caller's chosen T; nothing checks it against the bound provider.
        return CastUtils.cast(provider);
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException {
        List<LocalUser> users = null == provider ? Collections.emptyList() : provider.provide();
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        response.getWriter().write(JacksonUtil.toJson(users));
    }

    @Override
    public void destroy() {
    }
}
