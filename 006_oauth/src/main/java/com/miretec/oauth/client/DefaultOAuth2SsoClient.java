/*
 * Holds the SSO client's configuration, set through Lombok setters, and init() then fills in
 * defaults and publishes the client. Transformers sit in a concurrent map keyed by sync type, so
 * they can be added and looked up from different threads; an unknown type yields null. init() must
 * follow the setters: it initializes the properties, configures the entry point from them, and
 * then hands this client to OAuth2SsoClientInitializer, which notifies the registered listeners at
 * that moment.
 */
package com.miretec.oauth.client;

import com.miretec.oauth.configuration.DefaultSessionConverter;
import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.configuration.OAuth2SsoUserService;
import com.miretec.oauth.configuration.SSOSessionConverter;
import com.miretec.oauth.configuration.sync.SyncTransformer;
import com.miretec.oauth.entry.AuthenticationEntryPoint;
import com.miretec.oauth.entry.ScribeAuthenticationEntryPoint;
import com.miretec.oauth.utils.CastUtils;
import lombok.Getter;
import lombok.Setter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 默认单点登录客户端
 */
@Getter
@Setter
public class DefaultOAuth2SsoClient implements OAuth2SsoClient {

    private OAuth2SsoProperties properties;

    private SSOSessionConverter<Object> sessionConverter;

    private OAuth2SsoUserService<?> userService;

    private AuthenticationEntryPoint authenticationEntryPoint;

    private final Map<String, SyncTransformer<?, ?>> transformers = new ConcurrentHashMap<>();

    public void setSessionConverter(SSOSessionConverter<?> sessionConverter) {
        // CastUtils.cast stores any converter in the Object-typed field that the interface getter
        // returns.
        this.sessionConverter = CastUtils.cast(sessionConverter);
    }

    /**
     * Sets the same field as Lombok's setUserService.
     */
    public void setUserInfoService(OAuth2SsoUserService<?> userService) {
        this.userService = userService;
    }

    /**
     * 注册同步转换器，type 为同步路径 /oauth/sync/{type} 中的类型
     */
    public void addTransformer(String type, SyncTransformer<?, ?> transformer) {
        // A second transformer for the same type replaces the first. ConcurrentHashMap rejects a
        // null type or transformer with NullPointerException.
        transformers.put(type, transformer);
    }

    @Override
    public SyncTransformer<?, ?> getTransformer(String type) {
        return transformers.get(type);
    }

    /**
     * Resolves the endpoints, falls back to the default session converter and the scribe entry
     * point, configures the entry point and makes this client the shared one.
     */
    @Override
    public void init() {
        if (null == properties) {
            properties = new OAuth2SsoProperties();
        }
        // Runs on every init call, including on properties the caller supplied.
        properties.initialize();
        if (null == sessionConverter) {
            setSessionConverter(new DefaultSessionConverter());
        }
        if (null == authenticationEntryPoint) {
            authenticationEntryPoint = new ScribeAuthenticationEntryPoint();
        }
        // Applies to a caller-set entry point as well as to the default one.
        authenticationEntryPoint.configure(properties);
        // Done last, so listeners receive a client whose entry point is already configured.
        OAuth2SsoClientInitializer.initialize(this);
    }
}
