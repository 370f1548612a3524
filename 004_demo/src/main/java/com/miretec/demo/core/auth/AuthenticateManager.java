package com.miretec.demo.core.auth;

import com.miretec.demo.dao.UserDAO;
import com.miretec.demo.entity.User;
import com.miretec.framework.annotation.Bean;
import com.miretec.framework.core.web.WebExchange;

import javax.annotation.Resource;

@Bean
public class AuthenticateManager {

    @Resource
    private UserDAO userDAO;

    public boolean authenticate(User user, WebExchange exchange) {
        // both username and password must be given, else a user found by the other fields would be signed in
        final User result = null == user.getUsername() || null == user.getPassword() ? null : userDAO.selectOne(user);
        if(null != result){
            exchange.authenticated(result);
            return true;
        }
        return false;
    }

    public User currentUser(WebExchange exchange) {
        return exchange.getPrincipal();
    }
}
