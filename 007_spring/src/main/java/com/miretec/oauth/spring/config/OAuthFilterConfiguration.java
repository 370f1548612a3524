/*
 * Registers five servlet filters with Spring Boot, each through a FilterRegistrationBean that maps
 * it to URL patterns. The authentication and auditing filters cover every path but receive an
 * exclude init parameter naming the /oauth paths. The sync, user-sync and callback filters are
 * mapped only to /oauth endpoints, so the two groups split the URL space. All five use order 0, so
 * this class sets no order among them.
 */
package com.miretec.oauth.spring.config;

import com.miretec.oauth.builder.TypedMapBuilder;
import com.miretec.oauth.filter.AuditingFilter;
import com.miretec.oauth.filter.SSOAuthenticationFilter;
import com.miretec.oauth.filter.SSORedirectFilter;
import com.miretec.oauth.filter.SyncFilter;
import com.miretec.oauth.filter.SyncUserFilter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;

/**
 * @Desc 过滤器配置
 */
public class OAuthFilterConfiguration {

    /**
     * Skipped when a ConflictOAuthConfiguration bean is in the context, so an application can
     * switch off the authentication filter alone while the other four stay registered.
     */
    @Bean
    @ConditionalOnMissingBean(value = {ConflictOAuthConfiguration.class})
    public FilterRegistrationBean<SSOAuthenticationFilter> oauthFilter() {
        FilterRegistrationBean<SSOAuthenticationFilter> registrationBean = new FilterRegistrationBean<>();
        registrationBean.setFilter(new SSOAuthenticationFilter());
        registrationBean.addUrlPatterns("/*");
        registrationBean.setOrder(0);
        // The exclude value holds two patterns separated by a semicolon, both under /oauth; the
        // paths the other filters serve, such as /oauth/users and /oauth/callback, match the
        // first.
        registrationBean.setInitParameters(TypedMapBuilder.stringMapBuilder()
                .with("exclude", "/oauth/*;/oauth/sync/*")
                .build());
        return registrationBean;
    }

    @Bean
    public FilterRegistrationBean<SyncFilter> syncFilter() {
        FilterRegistrationBean<SyncFilter> registrationBean = new FilterRegistrationBean<>();
        registrationBean.setName("sync-filter");
        registrationBean.setFilter(new SyncFilter());
        // Matches only paths under /oauth/sync, the second pattern in the exclude lists of the
        // authentication and auditing filters.
        registrationBean.addUrlPatterns("/oauth/sync/*");
        registrationBean.setOrder(0);
        return registrationBean;
    }

    @Bean
    public FilterRegistrationBean<SyncUserFilter> syncUserFilter() {
        FilterRegistrationBean<SyncUserFilter> registrationBean = new FilterRegistrationBean<>();
        registrationBean.setName("sync-user-filter");
        registrationBean.setFilter(new SyncUserFilter());
        registrationBean.addUrlPatterns("/oauth/users");
        registrationBean.setOrder(0);
        return registrationBean;
    }

    @Bean
    public FilterRegistrationBean<SSORedirectFilter> handleFilter() {
        FilterRegistrationBean<SSORedirectFilter> registrationBean = new FilterRegistrationBean<>();
        registrationBean.setFilter(new SSORedirectFilter());
        registrationBean.setName("authentication-filter");
        registrationBean.addUrlPatterns("/oauth/callback");
        registrationBean.setOrder(0);
        return registrationBean;
    }

    @Bean
    public FilterRegistrationBean<AuditingFilter> auditingFilter() {
        FilterRegistrationBean<AuditingFilter> registrationBean = new FilterRegistrationBean<>();
        registrationBean.setFilter(new AuditingFilter());
        registrationBean.setName("auditing-filter");
        registrationBean.addUrlPatterns("/*");
        registrationBean.setOrder(0);
        registrationBean.setInitParameters(TypedMapBuilder.stringMapBuilder()
                .with("exclude", "/oauth/*;/oauth/sync/*")
                .build());
        return registrationBean;
    }
}
