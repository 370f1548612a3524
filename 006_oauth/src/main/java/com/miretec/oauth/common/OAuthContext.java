/*
 * Exposes the configuration of whichever client the initializer currently holds, so filters read
 * settings without keeping their own reference.
 */
package com.miretec.oauth.common;

import com.miretec.oauth.client.OAuth2SsoClient;
import com.miretec.oauth.client.OAuth2SsoClientInitializer;
import com.miretec.oauth.configuration.OAuth2SsoProperties;

/**
 * OAuth上下文，提供已初始化客户端的配置
 */
public final class OAuthContext {

    private OAuthContext() {
    }

    /**
     * Null until a client has been initialized.
     */
    public static OAuth2SsoProperties getProperties() {
        OAuth2SsoClient client = OAuth2SsoClientInitializer.client();
        // Checked for null because filters such as AuditingFilter can run before any client
        // exists.
        return null == client ? null : client.getProperties();
    }
}
