/*
 * Returns the signed-in user at "users" as the response body, read from the session through
 * AuthenticateManager; the result is null when the session holds no user.
 */
package com.miretec.demo.controller;

import com.miretec.demo.core.auth.AuthenticateManager;
import com.miretec.demo.entity.User;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("")
public class TestController {

    @Resource
    private AuthenticateManager authenticateManager;

    @ResponseBody
    @RequestMapping("users")
    public User index() {
        return authenticateManager.currentUser();
    }
}
