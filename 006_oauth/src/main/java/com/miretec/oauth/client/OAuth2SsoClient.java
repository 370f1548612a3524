/*
 * Describes an SSO client: its configuration and collaborators are read through getters, and
 * init() must be called to prepare and publish it, as DefaultOAuth2SsoClient does.
 */
package com.miretec.oauth.client;

import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.configuration.OAuth2SsoUserService;
import com.miretec.oauth.configuration.SSOSessionConverter;
import com.miretec.oauth.configuration.sync.SyncTransformer;
import com.miretec.oauth.entry.AuthenticationEntryPoint;

/**
 * 单点登录客户端
 */
public interface OAuth2SsoClient {

    OAuth2SsoProperties getProperties();

    SSOSessionConverter<Object> getSessionConverter();

    OAuth2SsoUserService<?> getUserService();

    AuthenticationEntryPoint getAuthenticationEntryPoint();

    /**
     * 根据资源类型获取同步转换器，不存在时返回null
     */
    SyncTransformer<?, ?> getTransformer(String type);

    /**
     * 初始化客户端
     */
    void init();
}
