package com.miretec.oauth.utils;

import com.miretec.oauth.configuration.OAuth2SsoUserService;
import com.miretec.oauth.domain.raw.SSOUserInfo;

/**
 * 用户转换工具
 */
public final class UserConvertUtils {

    private UserConvertUtils() {
    }

    /**
     * Without a user service the server's user info itself is the user. Otherwise the local user is
     * looked up and, when missing, completed by the service; null when neither gives one.
     */
    public static Object convert(OAuth2SsoUserService<?> userService, SSOUserInfo userInfo) {
        if (null == userInfo || null == userService) {
            return userInfo;
        }
        Object user = userService.getUser(userInfo);
        return null != user ? user : userService.completeUser(userInfo);
    }
}
