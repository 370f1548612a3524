package com.miretec.oauth.configuration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 会话转换器：将登录成功的用户存入会话
 */
public interface SSOSessionConverter<T> {

    /**
     * 将用户存入会话，返回是否登录成功
     */
    boolean convert(HttpSession session, T data);

    /**
     * 会话是否已完成登录
     */
    boolean isComplete(HttpSession session);

    /**
     * 登录成功后的跳转地址，为空则使用默认跳转
     */
    String expectRedirectUri(HttpServletRequest request);
}
