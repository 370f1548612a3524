/*
 * Adapts scribejava's OAuth 2.0 API description to endpoints read from the client properties, so
 * every server address comes from configuration.
 */
package com.miretec.oauth.entry.scribe;

import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.httpclient.HttpClient;
import com.github.scribejava.core.httpclient.HttpClientConfig;
import com.github.scribejava.core.oauth.OAuth20Service;

/**
 * 认证中心的OAuth 2.0端点，均取自配置
 */
public class SecurityServerApi extends DefaultApi20 {

    /**
     * Each endpoint getter reads it at call time instead of caching the address.
     */
    private final OAuth2SsoProperties properties;

    public SecurityServerApi(OAuth2SsoProperties properties) {
        this.properties = properties;
    }

    public OAuth2SsoProperties getProperties() {
        return properties;
    }

    @Override
    public String getAccessTokenEndpoint() {
        return properties.getAccessTokenUri();
    }

    @Override
    protected String getAuthorizationBaseUrl() {
        return properties.getUserAuthorizationUri();
    }

    /**
     * Tokens are revoked at the logout endpoint.
     */
    @Override
    public String getRevokeTokenEndpoint() {
        return properties.getUserLogoutUri();
    }

    @Override
    public OAuth20Service createService(String apiKey, String apiSecret, String callback, String defaultScope,
                                        String responseType, String userAgent, HttpClientConfig httpClientConfig,
                                        HttpClient httpClient) {
        // Builds a DynamicOAuth20Service with the same arguments plus this API object, in place of
        // the library's default service.
        return new DynamicOAuth20Service(this, apiKey, apiSecret, callback, defaultScope, responseType, userAgent,
                httpClientConfig, httpClient);
    }
}
