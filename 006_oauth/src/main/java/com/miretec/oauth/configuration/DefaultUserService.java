/*
 * Resolves the system user only from the local user the server has bound, passing it to the
 * supplied converter.
 */
package com.miretec.oauth.configuration;

import com.miretec.oauth.configuration.tools.UserConverter;
import com.miretec.oauth.domain.raw.SSOUserInfo;

/**
 * 默认用户服务：通过绑定的本地用户（LocalUser）转换
 */
public class DefaultUserService<T> implements OAuth2SsoUserService<T> {

    private final UserConverter<T> userConverter;

    public DefaultUserService(UserConverter<T> userConverter) {
        this.userConverter = userConverter;
    }

    @Override
    public T getUser(SSOUserInfo userInfo) {
        // No bound local user means no system user, so the converter is never called with null.
        return null == userInfo.getLocalUser() ? null : userConverter.convert(userInfo.getLocalUser());
    }

    @Override
    public T completeUser(SSOUserInfo userInfo) {
        // Always null, so a user with no bound local user cannot be completed here.
        return null;
    }
}
