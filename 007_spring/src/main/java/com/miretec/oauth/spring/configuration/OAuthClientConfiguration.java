/*
 * Builds the one OAuth2SsoClient bean from the context: the OAuthProperties, an optional session
 * converter and user service, every SyncTransformer bean, and an optional SyncUserProvider bound
 * to SyncUserFilter. init runs last, after all of these are set.
 */
package com.miretec.oauth.spring.configuration;

import com.miretec.oauth.client.DefaultOAuth2SsoClient;
import com.miretec.oauth.client.OAuth2SsoClient;
import com.miretec.oauth.configuration.OAuth2SsoUserService;
import com.miretec.oauth.configuration.SSOSessionConverter;
import com.miretec.oauth.configuration.sync.SyncTransformer;
import com.miretec.oauth.configuration.sync.SyncUserProvider;
import com.miretec.oauth.filter.SyncUserFilter;
import com.miretec.oauth.spring.properties.OAuthProperties;

import java.util.Map;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;

/**
 * @Desc 根据容器中的配置、会话转换器、用户服务、用户提供器与同步转换器创建并初始化单点登录客户端
 */
public class OAuthClientConfiguration {

    /**
     * Sync transformers are registered under their bean names, the type in /oauth/sync/{type}.
     */
    @Bean
    public OAuth2SsoClient oAuth2SsoClient(OAuthProperties properties,
                                           ObjectProvider<SSOSessionConverter<?>> sessionConverter,
                                           ObjectProvider<OAuth2SsoUserService<?>> userService,
                                           ObjectProvider<SyncUserProvider<?>> userProvider,
                                           ListableBeanFactory beanFactory) {
        DefaultOAuth2SsoClient client = new DefaultOAuth2SsoClient();
        client.setProperties(properties);
        // getIfAvailable gives null when no such bean exists, so the client receives null here.
        client.setSessionConverter(sessionConverter.getIfAvailable());
        client.setUserInfoService(userService.getIfAvailable());
        // getBeansOfType keys each transformer by its bean name, and that name is the key it is
        // added under.
        for (Map.Entry<String, SyncTransformer> entry : beanFactory.getBeansOfType(SyncTransformer.class).entrySet()) {
            client.addTransformer(entry.getKey(), entry.getValue());
        }
        // bind is called only when a provider bean exists.
        userProvider.ifAvailable(SyncUserFilter::bind);
        client.init();
        return client;
    }
}
