/*
 * Keeps the signed-in user in the HTTP session under "user". authenticate looks up a matching
 * stored user and stores it, currentUser reads it back, and startup seeds an administrator
 * account.
 */
package com.miretec.demo.core.auth;

import com.miretec.demo.entity.User;
import com.miretec.demo.service.UserService;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class AuthenticateManager {

    @Resource
    private UserService userService;

    @PostConstruct
    private void init() {
        // Runs once each time this bean is created, so every application start saves this account
        // again through the service.
        userService.save(User.create().setName("管理员").setUsername("admin").setPassword("ADMIN_PASSWORD_PLACEHOLDER").setPhone("10000000000"));
    }

    public boolean authenticate(User user) {
        // The passed user is used as a query filter, and the first match wins.
        User found = userService.getOne(user);
        if (null == found) return false;

        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // If no request is bound to the thread, nothing is stored, yet the method still returns
        // true.
        if (null != attributes) attributes.getRequest().getSession().setAttribute("user", found);

        return true;
    }

    public User currentUser() {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        return null != attributes ? (User) attributes.getRequest().getSession().getAttribute("user") : null;
    }
}
