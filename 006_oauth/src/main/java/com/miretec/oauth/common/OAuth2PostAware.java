package com.miretec.oauth.common;

import com.miretec.oauth.client.OAuth2SsoClient;
import com.miretec.oauth.client.OAuth2SsoClientInitializer;
import com.miretec.oauth.entry.AuthenticationEntryPoint;

/**
 * 客户端初始化后注入客户端与认证点
 */
public abstract class OAuth2PostAware {

    protected OAuth2SsoClient client;

    protected AuthenticationEntryPoint authenticationEntryPoint;

    protected OAuth2PostAware() {
        OAuth2SsoClientInitializer.register(this);
    }

    /**
     * Called by the initializer with each client initialized, and at once on registration when one
     * already is.
     */
    public void postAware(OAuth2SsoClient client) {
        this.client = client;
        this.authenticationEntryPoint = client.getAuthenticationEntryPoint();
    }
}
