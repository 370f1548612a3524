/*
 * Bridges the SSO client and the web session. It stores the signed-in User under
 * WebExchange.PRINCIPAL and reports the sign-in complete once that attribute is set. It gives no
 * redirect target of its own.
 */
package com.miretec.demo.oauth.support;

import com.miretec.demo.entity.User;
import com.miretec.framework.core.web.WebExchange;
import com.miretec.oauth.configuration.SSOSessionConverter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class OAuthSessionConverter implements SSOSessionConverter<User> {

    @Override
    public boolean convert(HttpSession session, User userInfo) {
        // With no user info, nothing is stored and false is returned.
        if (null == userInfo) {
            return false;
        }
        session.setAttribute(WebExchange.PRINCIPAL, userInfo);
        return true;
    }

    @Override
    public boolean isComplete(HttpSession session) {
        return session.getAttribute(WebExchange.PRINCIPAL) != null;
    }

    @Override
    public String expectRedirectUri(HttpServletRequest request) {
        return null;
    }
}
