/*
 * Supplies the beans the OAuth single sign-on library calls after a remote login. One converts a
 * LocalUser into a Spring UserDetails. One logs the matched user into Spring Security and stores a
 * freshly granted access token in the HTTP session. One lists the local users for synchronisation.
 * User data comes from WebSecurityConfig's in-memory map, and the token granter and store come
 * from OAuth2AuthorizationConfig.
 */
package com.miretec.demo.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.miretec.demo.domain.UserInfo;
import com.miretec.oauth.configuration.SSOSessionConverter;
import com.miretec.oauth.configuration.sync.SyncUserProvider;
import com.miretec.oauth.configuration.sync.user.AbstractUserProvider;
import com.miretec.oauth.configuration.tools.UserConverter;
import com.miretec.oauth.domain.raw.LocalUser;
import com.miretec.oauth.spring.utils.RequestContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.TokenGranter;
import org.springframework.security.oauth2.provider.TokenRequest;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;

/**
 * <p>OAuth配置实现
 * <p>userConverter：用于OAuth同步用户信息到SpringBoot工程的适配配置
 * <p>ssoSessionConverter：用于将登录成功的用户信息以及其他信息转换到Http Session中
 * <p>Bean请参考@{@link SSOSessionConverter}与{@link UserConverter}的说明
 */
@Configuration
public class OAuthConfig {
    /**
     * Serialises the granted access token into the JSON string kept in the session attribute
     * "token".
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * <p>用于将OAuth Server端返回的信息封装成{@link UserDetails}
     */
    @Bean
    public UserConverter<UserDetails> userConverter(UserDetailsService userDetailsService) {
        // Looks the user up by username only. With WebSecurityConfig's loader, an unknown name
        // yields null instead of an exception.
        return localUser -> userDetailsService.loadUserByUsername(localUser.getUsername());
    }

    /**
     * <p>用于登录成功之后，获取Token并将用户信息存储在SecurityContext
     */
    @Bean
    public SSOSessionConverter<UserInfo> ssoSessionConverter(TokenGranter tokenGranter, TokenStore tokenStore) {
        return new SSOSessionConverter<UserInfo>() {
            /**
             * <p>将当前用户加入到{@link SecurityContextHolder}
             */
            private boolean enhanceSecurity(UserDetails userDetails) {
                // Works only inside a servlet request. With a request present, it installs a fully
                // authenticated token (no credentials, the user's authorities, web details built
                // from the request) into the current security context and returns true. Without
                // one, it reports an error through RequestContext and returns false.
                return RequestContext.getRequest().map(request -> {
                    // create a authenticated authentication for system security
                    UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(userDetails, null, userDetails.getAuthorities());
                    authentication.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
                    SecurityContextHolder.getContext().setAuthentication(authentication);
                    return true;
                }).orElseGet(() -> {
                    RequestContext.sendError("【OAuth2.0】请求上下文获取失败！请检查系统参数！");
                    return false;
                });
            }

            /**
             * <p>当OAuth登录成功后，对匹配到的用户进行登录操作
             * @param userInfo 同步成功的用户
             */
            @Override
            @SneakyThrows
            public boolean convert(HttpSession session, UserInfo userInfo) {
                // A null user means no local match, so the login is refused with an error and no
                // token is granted.
                if (null == userInfo) {
                    RequestContext.sendError("【OAuth2.0】未匹配到用户，用户无权登录系统！请联系组织授权管理员！");
                    return false;
                }
                // 系统权限加强
                if (!enhanceSecurity(userInfo)) return false;
                // OAuth专用登录方式，根据已有用户信息构建OAuth2.0请求
                Map<String, String> parameters = new HashMap<>();
                // A password grant checks these credentials through the authentication manager, so
                // this password must be one the configured encoder accepts; WebSecurityConfig's
                // encoder compares plain text.
                parameters.put("username", userInfo.getUsername());
                parameters.put("password", userInfo.getPassword());
                parameters.put("scope", "ui");
                parameters.put("grant_type", "password");
                // 构建并申请Token
                TokenRequest request = new TokenRequest(parameters, "browser", Collections.singletonList("ui"), "password");
                // Client id "browser", scope "ui" and grant "password" have to match the client
                // registered in OAuth2AuthorizationConfig.
                OAuth2AccessToken accessToken = tokenGranter.grant("password", request);
                // 将Token存放到HttpSession中
                session.setAttribute("token", mapper.writeValueAsString(accessToken));
                return true;
            }

            /**
             * <p>判断是否登录成功
             * <p>判断依据：{@link SecurityContextHolder#getContext()#getAuthentication()} 以及 Request Header中的 <b>Authorization</b>
             */
            @Override
            public boolean isComplete(HttpSession session) {
                // Anonymous tokens also report isAuthenticated() as true, so they are excluded
                // explicitly. A missing authentication counts as false.
                boolean securityAuthenticated = Optional.ofNullable(SecurityContextHolder.getContext().getAuthentication())
                        .map(it -> it.isAuthenticated() && !(it instanceof AnonymousAuthenticationToken))
                        .orElse(false);
                // For example, header "Bearer abc" is trimmed to "abc" and looked up in the shared
                // token store. A blank or missing header, or no current request, gives null.
                OAuth2AccessToken token = RequestContext.getRequest()
                        .map(request -> request.getHeader(RequestContext.AUTHORIZATION_KEY))
                        .filter(StringUtils::isNotBlank)
                        .map(header -> StringUtils.removeStart(header, "Bearer "))
                        .map(tokenStore::readAccessToken)
                        .orElse(null);
                // An unexpired stored token or a non-anonymous security login is enough on its
                // own; an expired token by itself does not count.
                return (token != null && !token.isExpired()) || securityAuthenticated;
            }

            /**
             * 返回为空则代表不需要跳转，将使用默认的资源跳转方式
             */
            @Override
            public String expectRedirectUri(HttpServletRequest request) {
                return null;
            }
        };
    }

    /**
     * <p>根据其他中台业务，扩展OAuth服务的用户提供器
     */
    @Bean
    public SyncUserProvider<UserInfo> userProvider(WebSecurityConfig webSecurityConfig) {
        return new AbstractUserProvider<UserInfo>() {
            @Override
            protected LocalUser transform(UserInfo domain) {
                // Maps the domain id to outerId and copies username, name and phone. Password and
                // authorities are not carried into LocalUser.
                return LocalUser.builder()
                        .outerId(domain.getId())
                        .username(domain.getUsername())
                        .name(domain.getName())
                        .phone(domain.getPhone())
                        .build();
            }

            @Override
            protected List<UserInfo> getLocalUsers() {
                // Copies the static user map's values into a new list on every call, so the
                // provider sees the map's current contents.
                return new ArrayList<>(webSecurityConfig.getStaticUsers().values());
            }
        };
    }
}
