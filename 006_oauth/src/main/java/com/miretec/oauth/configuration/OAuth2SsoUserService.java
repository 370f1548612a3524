package com.miretec.oauth.configuration;

import com.miretec.oauth.domain.raw.SSOUserInfo;

/**
 * 将认证中心的用户转换为本地用户
 */
public interface OAuth2SsoUserService<T> {

    /**
     * 获取本地用户，不存在时返回null
     */
    T getUser(SSOUserInfo userInfo);

    /**
     * 本地用户不存在时补全用户，不能补全时返回null
     */
    T completeUser(SSOUserInfo userInfo);
}
