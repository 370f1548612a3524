package com.miretec.demo.oauth;

import com.miretec.demo.entity.User;
import com.miretec.oauth.configuration.SSOSessionConverter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

@Deprecated
public class OAuthSessionConverter implements SSOSessionConverter<User> {


    /**
     * 将用户信息存入会话中
     *
     * @param session  会话对象
     * @param userInfo 用户信息
     */
    @Override
    public boolean convert(HttpSession session, User userInfo) {
        session.setAttribute("user", userInfo);
        return true;
    }

    /**
     * 判断会话中是否已存入用户信息
     *
     * @param session 会话对象
     * @return boolean
     */
    public boolean isComplete(HttpSession session) {
        return session.getAttribute("user") != null;
    }

    /**
     * 登录成功后要跳转的地址，此处不指定
     *
     * @param request 请求对象
     * @return 跳转地址
     */
    public String expectRedirectUri(HttpServletRequest request) {
        return null;
    }

}
