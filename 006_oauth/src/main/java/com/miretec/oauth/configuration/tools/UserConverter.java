/*
 * Maps the server-bound LocalUser to the application's own user type.
 */
package com.miretec.oauth.configuration.tools;

import com.miretec.oauth.domain.raw.LocalUser;

/**
 * 将认证中心绑定的本地用户转换为系统用户
 */
public interface UserConverter<T> {

    T convert(LocalUser localUser);
}
