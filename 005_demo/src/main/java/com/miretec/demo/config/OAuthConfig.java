/*
 * Wires the demo's own User and Depart data into the OAuth SSO library. It loads the OAuth
 * settings and registers a session converter that stores the signed-in User under the "user"
 * session attribute. It also registers a provider that turns local users into LocalUser records
 * for syncing, and a user service that maps a LocalUser back to a User. AuthenticateFilter and
 * AuthenticateManager read the same "user" attribute, so all three must keep using the same key.
 * The sync filter is registered only when Undertow's ManagedFilter class can be loaded.
 */
package com.miretec.demo.config;

import com.miretec.demo.entity.Depart;
import com.miretec.demo.entity.User;
import com.miretec.demo.service.DepartService;
import com.miretec.demo.service.UserService;
import com.miretec.oauth.configuration.DefaultUserService;
import com.miretec.oauth.configuration.OAuth2SsoUserService;
import com.miretec.oauth.configuration.SSOSessionConverter;
import com.miretec.oauth.configuration.sync.SyncUserProvider;
import com.miretec.oauth.configuration.sync.user.AbstractUserProvider;
import com.miretec.oauth.configuration.tools.UserConverter;
import com.miretec.oauth.domain.raw.LocalUser;
import com.miretec.oauth.filter.SyncUserFilter;
import com.miretec.oauth.spring.properties.OAuthProperties;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.type.AnnotatedTypeMetadata;

@Configuration
public class OAuthConfig {

    /**
     * 类路径中存在Undertow的ManagedFilter时条件成立
     */
    private static class UndertowCondition implements Condition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            // loadClass either returns a class or throws, so the null check on its result is only
            // defensive; a missing class lands in the catch, and the filter bean is skipped.
            try {
                ClassLoader classLoader = context.getClassLoader();
                if (null == classLoader)
                    return false;
                return null != classLoader.loadClass("io.undertow.servlet.core.ManagedFilter");
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }

    /**
     * 同步用户过滤器，绑定用户提供器后创建，仅在Undertow下注册
     */
    @Bean
    @Conditional(UndertowCondition.class)
    public SyncUserFilter syncUserFilter(SyncUserProvider<User> syncUserProvider) {
        // The provider is registered through a static call on the class rather than through the
        // constructor, and that call comes before this instance is built and returned.
        SyncUserFilter.bind(syncUserProvider);
        return new SyncUserFilter();
    }

    /**
     * 从/oauth.properties加载OAuth配置
     */
    @Bean
    public OAuthProperties oAuthProperties() throws IllegalAccessException, IOException, InvocationTargetException {
        // Any IO or reflection exception thrown by load propagates out of this bean method and
        // stops context startup.
        return OAuthProperties.load("/oauth.properties");
    }

    /**
     * 将SSO用户存入会话，用户为空时返回false表示会话未建立
     * isComplete判断会话中是否已有用户信息
     * expectRedirectUri返回null，不指定重定向地址
     */
    @Bean
    public SSOSessionConverter<User> ssoSessionConverter() {
        return new SSOSessionConverter<User>() {

            @Override
            public boolean convert(HttpSession session, User userInfo) {
                // A null user leaves the session untouched and reports false, so the "user"
                // attribute is never set to null here.
                if (null == userInfo) return false;
                session.setAttribute("user", userInfo);
                return true;
            }

            @Override
            public boolean isComplete(HttpSession session) {
                // The session counts as complete exactly when convert has stored a user, since
                // both methods use the "user" attribute.
                return session.getAttribute("user") != null;
            }

            @Override
            public String expectRedirectUri(HttpServletRequest request) {
                return null;
            }
        };
    }

    /**
     * 用户提供器，将自己系统的用户转为统一可用的LocalUser对象
     *
     * @see com.miretec.oauth.configuration.sync.SyncUserProvider
     */
    @Bean
    public SyncUserProvider<User> syncUserProvider(final UserService userService, final DepartService departService) {
        return new AbstractUserProvider<User>() {

            @Override
            protected LocalUser transform(User domain) {
                // Departments are looked up one at a time through departService. A null or empty
                // id list gives an empty organization list, and ids with no matching Depart are
                // skipped: ids [1, 2] with only 1 found yield a single full name.
                List<String> organizations = new ArrayList<>();
                List<Long> departIds = domain.getDepartIds();
                if (CollectionUtils.isNotEmpty(departIds)) {
                    for (Long departId : departIds) {
                        Depart depart = departService.getById(departId);
                        if (null == depart) continue;
                        organizations.add(depart.getFullName());
                    }
                }
                // outerId is the local id turned into a string; ssoUserService parses it back with
                // Long.valueOf, so the two conversions must stay symmetric.
                return LocalUser.builder()
                        .outerId(String.valueOf(domain.getId()))
                        .name(domain.getName())
                        .comment(domain.getSign())
                        .phone(domain.getPhone())
                        .username(domain.getUsername())
                        .organization(organizations)
                        .build();
            }

            @Override
            protected List<User> getLocalUsers() {
                // The object from User.create() is passed as the filter, so which users get synced
                // depends on how the store matches that object.
                return userService.getByFilter(User.create());
            }
        };
    }

    /**
     * 根据LocalUser的outerId加载本地用户，未找到时为NULL
     */
    @Bean
    public OAuth2SsoUserService<User> ssoUserService(final UserService userService) {
        return new DefaultUserService<>(new UserConverter<User>() {
            @Override
            public User convert(LocalUser localUser) {
                // This reverses the String.valueOf in transform; an outerId that is not a decimal
                // number makes Long.valueOf throw NumberFormatException.
                return userService.getById(Long.valueOf(localUser.getOuterId()));
            }
        });
    }
}
