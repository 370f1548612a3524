/*
 * Boots the Spring application that serves as both an OAuth2 authorization server and a
 * security-protected web site, with the @SpringBootOAuth single sign-on integration switched on;
 * the security and OAuth beans come from the config package classes.
 */
package com.miretec.demo;

import com.miretec.oauth.spring.annotation.SpringBootOAuth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;

/**
 * 1. 添加注解 @SpringBootOAuth 到 springboot 启动类
 * 2. 在需要 OAuth 集成的系统中，为 WebSecurity <a href="SpringMVC@{@link com.miretec.demo.config.WebSecurityConfig}">配置类</a> 添加 HttpSecurity 安全策略 <b>httpSecurity.and().cors()</b>
 * 3. 按照类说明，将实现注入到IOC容器中，以完成OAuth单点登录集成
 * 4. ClientDetailsServiceConfigurer需要使用者自行实现
 */
@SpringBootApplication
@EnableWebSecurity
@EnableAuthorizationServer
@SpringBootOAuth
public class SpringOAuth2Application {
    private static final Logger log = LoggerFactory.getLogger(SpringOAuth2Application.class);

    public static void main(String[] args) {
        // SpringApplication.run returns the started context, so the startup message is logged once
        // the context is up.
        if (null != SpringApplication.run(SpringOAuth2Application.class, args)) {
            log.info("Sample Web Application Startup!");
        }
    }
}
