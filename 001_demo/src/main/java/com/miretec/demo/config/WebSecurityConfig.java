/*
 * Sets up Spring Security for the site: URL rules, form login, logout, CORS, HTTP Basic and CSRF.
 * Authentication is checked against a one-entry in-memory user map with a plain-text password
 * encoder. The same map feeds the user loader used here and by OAuth2AuthorizationConfig and
 * OAuthConfig, and it also feeds the user list that OAuthConfig exposes for synchronisation.
 */
package com.miretec.demo.config;

import com.miretec.demo.domain.UserInfo;
import com.miretec.oauth.builder.TypedMapBuilder;
import com.miretec.oauth.common.auth.OAuthAuthenticator;
import com.miretec.oauth.utils.OAuthRequestParser;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 *
 * <p> EnableWebSecurity 注解与 @Configuration 注解一起使用，注解 WebSecurityConfigurer类型 或利用@EnableWebSecurity 注解继承 WebSecurityConfigurerAdapter 的配置类
 */
@Configuration
public class WebSecurityConfig extends WebSecurityConfigurerAdapter {

    /**
     * Keys must equal each user's username, because the loader below looks users up by map key.
     */
    private final Map<String, UserInfo> staticUsers = TypedMapBuilder.<UserInfo>builder()
            .with("admin", new UserInfo("admin", "test123456", Collections.singletonList(new SimpleGrantedAuthority("admin")))
                    .setId("1").setName("测试用户").setPhone("14422221111"))
            .build();

    /**
     * <p>配置请求资源
     */
    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // Rules are matched in order and the first match wins, so the OAuth redirect rule and the
        // open callback paths must stay ahead of anyRequest().authenticated().
        http.authorizeRequests()
                // 放行交给单点登录过滤器转去认证中心（或以令牌登录）的请求；它不校验的请求不因 oauth 参数放行
                .requestMatchers(request -> OAuthRequestParser.parse(request).needRedirect() && !OAuthRequestParser.parse(request).isAuthRequest()
                        && !OAuthAuthenticator.getInstance().checkStatus(request)).permitAll()
                .and()
                .authorizeRequests().antMatchers("/oauth/callback", "/oauth/sync", "/oauth/users", "/auditing/refresh").permitAll()
                .and().authorizeRequests().anyRequest().authenticated()
                .and().formLogin().loginProcessingUrl("/login").permitAll()
                .and().logout().logoutUrl("/logout")
                .and().cors()
                // 开启HTTP Basic认证
                .and().httpBasic()
                // 配置csrf
                .and().csrf();
    }

    /**
     * Returns the map itself, not a copy.
     */
    public Map<String, UserInfo> getStaticUsers() {
        return staticUsers;
    }

    @Bean
    public UserDetailsService userDetailsService() {
        // Unknown names return null instead of throwing. Known names return the result of
        // cloneUser on the stored entry rather than the entry itself.
        return username -> Optional.ofNullable(staticUsers.get(username)).map(UserInfo::cloneUser).orElse(null);
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        // Stores and compares passwords unchanged: encode returns the raw text and matches is an
        // exact content comparison, so raw "abc" matches only stored "abc".
        return new PasswordEncoder() {
            @Override
            public String encode(CharSequence rawPassword) {
                return rawPassword.toString();
            }

            @Override
            public boolean matches(CharSequence rawPassword, String encodedPassword) {
                return encodedPassword.contentEquals(rawPassword);
            }
        };
    }

    /**
     * <p>配置认证方式、等。<br>
     *
     * <p>告诉Spring Security实现两点- <br>
     * <ul>
     *     <li>首先，用户口令应该使用{@link WebSecurityConfig#passwordEncoder()}</li> 中定义的PasswordEncoder编码；
     *     <li>其次，允许内存存储的用户作为有效用户；</li>
     * </ul>
     */
    @Override
    protected void configure(AuthenticationManagerBuilder auth) throws Exception {
        // Inside this @Configuration class these calls go through Spring's proxy, so the
        // authentication manager gets the same loader and encoder beans that are published.
        auth.userDetailsService(userDetailsService())
                .passwordEncoder(passwordEncoder());
    }

}
