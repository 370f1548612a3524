package com.miretec.demo.oauth.support;

import com.miretec.demo.entity.User;
import com.miretec.oauth.configuration.SSOSessionConverter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class OAuthSessionConverter implements SSOSessionConverter<User> {

    @Override
    public boolean convert(HttpSession session, User userInfo) {
        if (null == userInfo) {
            return false;
        }
        session.setAttribute("principal", userInfo);
        return true;
    }

    @Override
    public boolean isComplete(HttpSession session) {
        return session.getAttribute("principal") != null;
    }

    @Override
    public String expectRedirectUri(HttpServletRequest request) {
        return null;
    }
}
