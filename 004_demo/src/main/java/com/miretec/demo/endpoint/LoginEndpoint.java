/*
 * Serves sign-in over HTTP. POST /authenticate reads a User from the body, rejects a null one, and
 * lets AuthenticateManager check the credentials and sign the user in. GET /logout clears the
 * sign-in and redirects to /login.jsp, and /test answers GET and POST.
 */
package com.miretec.demo.endpoint;

import com.miretec.demo.core.auth.AuthenticateManager;
import com.miretec.demo.entity.User;
import com.miretec.framework.annotation.Mapping;
import com.miretec.framework.annotation.WebEndpoint;
import com.miretec.framework.annotation.mapping.Get;
import com.miretec.framework.annotation.mapping.Post;
import com.miretec.framework.core.web.WebExchange;
import com.miretec.framework.utils.Assert;

import java.io.IOException;

import javax.annotation.Resource;

@WebEndpoint
public class LoginEndpoint {

    @Resource
    private AuthenticateManager manager;

    @Post("/authenticate")
    public String authenticate(WebExchange exchange){
        final User user = exchange.getBody(User.class);
        Assert.notNull(user, "用户信息不可为空！");
        return manager.authenticate(user, exchange) ? "登录成功！": "登录失败！";
    }

    @Get
    @Post
    @Mapping("/test")
    public String test(WebExchange exchange){
        return "test";
    }

    @Get("/logout")
    public String logout(final WebExchange exchange) throws IOException {
        exchange.logout();
        exchange.getResponse().sendRedirect("/login.jsp");
        // Returns null because the redirect above has already answered the request.
        return null;
    }

}
