/*
 * Supplies three beans that let the OAuth integration work with the local User model. The first
 * maps an SSO LocalUser back to a stored User through its outer ID. The second stores that User in
 * the HTTP session under "user" and reports login completion by checking the same attribute. The
 * third exports local users as LocalUser records for syncing. The outer ID links both directions:
 * sync writes the User id as a string, and conversion parses it back with Long.valueOf. The "user"
 * session key is also read by AuthenticateFilter to decide redirects.
 */
package com.miretec.demo.config;

import com.miretec.demo.entity.Depart;
import com.miretec.demo.entity.User;
import com.miretec.demo.service.DepartService;
import com.miretec.demo.service.UserService;
import com.miretec.oauth.configuration.SSOSessionConverter;
import com.miretec.oauth.configuration.sync.SyncUserProvider;
import com.miretec.oauth.configuration.sync.user.AbstractUserProvider;
import com.miretec.oauth.configuration.tools.UserConverter;
import com.miretec.oauth.domain.raw.LocalUser;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OAuthConfig {


    /**
     * 用户转换器
     * UserConverter 通过外部ID将远程用户对象转换为本地用户对象
     *
     * @return UserConverter Bean
     */
    @Bean
    public UserConverter<User> userConverter(UserService userService) {
        return new UserConverter<User>() {
            @Override
            public User convert(LocalUser localUser) {
                // outerId must be a decimal long string, as written by transform below; for
                // example "42" yields getById(42). A non-numeric or null id makes Long.valueOf
                // throw NumberFormatException.
                return userService.getById(Long.valueOf(localUser.getOuterId()));

            }
        };
    }


    /**
     * 会话转换器，用于控制会话存取
     *
     * @return SSOSessionConverter Bean
     */
    @Bean
    public SSOSessionConverter<User> ssoSessionConverter() {
        return new SSOSessionConverter<User>() {

            @Override
            public boolean convert(HttpSession session, User userInfo) {
                // A null user leaves the session untouched and reports failure, so isComplete
                // stays false.
                if (null == userInfo) {
                    return false;
                }
                // The attribute name must match the "user" key read by isComplete and by
                // AuthenticateFilter.
                session.setAttribute("user", userInfo);
                return true;
            }

            public boolean isComplete(HttpSession session) {
                return session.getAttribute("user") != null;
            }

            public String expectRedirectUri(HttpServletRequest request) {
                // 如果登陆成功之后想要跳转指定的页面可以在这里进行生成
                return null;
            }
        };
    }


    /**
     * 用户同步接口
     * 将本地用户对象转换为同步用的用户对象
     *
     * @return AbstractUserProvider Bean
     */
    @Bean
    public SyncUserProvider<User> syncUserProvider(UserService userService, DepartService departService) {
        return new AbstractUserProvider<User>() {
            @Override
            protected LocalUser transform(User domain) {
                // Each depart ID is resolved to its depart's full name, in list order; for example
                // IDs [3, 7] become the full names of departs 3 and 7. A null departIds yields an
                // empty organization list.
                return LocalUser.builder()
                        .outerId(String.valueOf(domain.getId()))
                        .name(domain.getName())
                        .comment(domain.getSign())
                        .phone(domain.getPhone())
                        .username(domain.getUsername())
                        .organization(Optional.ofNullable(domain.getDepartIds())
                                .map(departIds -> departIds.stream().map(departService::getById)
                                        .map(Depart::getFullName).collect(Collectors.toList()))
                                .orElse(Collections.emptyList()))
                        .build();
            }

            protected List<User> getLocalUsers() {
                // The filter is a fresh User.create() instance with no criteria set by this code;
                // the users it matches are the ones offered for sync.
                return userService.getByFilter(User.create());
            }
        };
    }

}
