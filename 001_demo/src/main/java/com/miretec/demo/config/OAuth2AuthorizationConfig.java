/*
 * Configures the in-memory OAuth2 authorization server: one registered client, plus the endpoints'
 * token store, authentication manager, user loader and JWT converter, with open access to the
 * token-key and check-token endpoints. It takes the authentication manager from WebSecurityConfig.
 * It publishes its token store and token granter as beans, so OAuthConfig can issue and read
 * tokens outside the HTTP token endpoint. The granter field is set in configure(endpoints).
 */
package com.miretec.demo.config;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.NoOpPasswordEncoder;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.TokenGranter;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.oauth2.provider.token.store.InMemoryTokenStore;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;
import org.springframework.security.oauth2.provider.token.store.KeyStoreKeyFactory;

/**
 * <p>仅应用于 OAuth2 Authorization Server 集成开发
 *
 * <p> EnableAuthorizationServer 注解，在功能上开启 Authorisation 服务。
 * 此注解必须配置在 @Configuration 注解修饰的类中。
 * <p> AuthorizationServerConfigurerAdapter，抽象类，实现 Oauth 2.0 授权接口，完成一个简单的认证服务
 */
@Configuration
@EnableAuthorizationServer
public class OAuth2AuthorizationConfig extends AuthorizationServerConfigurerAdapter {
    /**
     * One store instance is shared by the endpoints and the tokenStore() bean, so tokens kept by
     * the server can be read elsewhere through that bean.
     */
    private final TokenStore tokenStore = new InMemoryTokenStore();

    private final WebSecurityConfig webSecurityConfig;

    private TokenGranter tokenGranter;

    /**
     * Resolves to the user loader published by WebSecurityConfig, which the endpoints use below.
     */
    @Resource
    private UserDetailsService userDetailsService;

    @Autowired
    public OAuth2AuthorizationConfig(WebSecurityConfig webSecurityConfig) {
        this.webSecurityConfig = webSecurityConfig;
    }

    /**
     * <p>配置一个基于内存的认证服务器，设定认证信息与允许的认证类型
     */
    @Override
    public void configure(ClientDetailsServiceConfigurer clients) throws Exception {
        // Registers a single client "browser" that skips the approval page and may use password
        // and refresh_token grants with scope "ui". OAuthConfig builds its token request against
        // this exact client id, scope and grant type.
        clients.inMemory()
                // Client认证信息配置
                .withClient("browser").autoApprove(true)
                // 允许的授权类型
                .authorizedGrantTypes("password", "refresh_token")
                // 授权范围
                .scopes("ui");
    }

    @Bean
    public TokenGranter tokenGranter() {
        return tokenGranter;
    }

    @Bean
    public TokenStore tokenStore() {
        return tokenStore;
    }

    // 配置认证服务器使用的 AuthenticationManager 与 令牌存储方式
    @Override
    public void configure(AuthorizationServerEndpointsConfigurer endpoints) throws Exception {
        // Captures the endpoints' granter before the other settings are applied, so the same
        // instance is reinstalled below and exposed through the tokenGranter() bean.
        tokenGranter = endpoints.getTokenGranter();
        endpoints.tokenStore(tokenStore).authenticationManager(webSecurityConfig.authenticationManagerBean())
                .tokenGranter(tokenGranter).accessTokenConverter(jwtAccessTokenConverter())
                .userDetailsService(userDetailsService);
    }

    // 配置 security 实现对令牌获取与令牌校验开放访问
    @Override
    public void configure(AuthorizationServerSecurityConfigurer oauthServer) throws Exception {
        // Check-token and token-key endpoints are open to anyone, and client secrets are compared
        // as plain text by NoOpPasswordEncoder.
        oauthServer
                // 开放令牌公钥端点
                .tokenKeyAccess("permitAll()")
                // 开放令牌校验端点
                .checkTokenAccess("permitAll()")
                .passwordEncoder(NoOpPasswordEncoder.getInstance());
    }

    @Bean
    public JwtAccessTokenConverter jwtAccessTokenConverter() {
        JwtAccessTokenConverter converter = new JwtAccessTokenConverter();
        KeyStoreKeyFactory keyStoreKeyFactory = new KeyStoreKeyFactory(new ClassPathResource("jwt.jks"), "123456".toCharArray());
        // The converter signs and verifies JWTs with the key pair stored under alias "jwt" in a
        // classpath keystore, opened with the literal password above.
        converter.setKeyPair(keyStoreKeyFactory.getKeyPair("jwt"));
        return converter;
    }
}
