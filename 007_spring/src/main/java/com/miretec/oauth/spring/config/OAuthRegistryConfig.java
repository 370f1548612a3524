/*
 * Central OAuth setup that the SpringBootOAuth annotation imports; it extends
 * OAuthClientConfiguration and imports the filter registrations, so one import brings in
 * properties, placeholder values, the default user service and the servlet filters. The properties
 * bean binds the oauth.client keys, and the placeholder configurer supplies values from oauth.yml
 * files for ${...} placeholders.
 */
package com.miretec.oauth.spring.config;

import com.miretec.oauth.configuration.DefaultUserService;
import com.miretec.oauth.configuration.OAuth2SsoUserService;
import com.miretec.oauth.configuration.tools.UserConverter;
import com.miretec.oauth.spring.configuration.OAuthClientConfiguration;
import com.miretec.oauth.spring.properties.OAuthProperties;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * @Desc oauth基础配置
 */
@Import(value = {OAuthFilterConfiguration.class})
public class OAuthRegistryConfig extends OAuthClientConfiguration {


    private final static Logger log = LoggerFactory.getLogger(OAuthRegistryConfig.class);

    @Bean
    @ConfigurationProperties(prefix = "oauth.client")
    public OAuthProperties oAuthProperties() {
        return new OAuthProperties();
    }

    // Created only when the application has no placeholder configurer of its own; if one exists,
    // oauth.yml is not loaded here.
    @Bean
    @ConditionalOnMissingBean({PropertySourcesPlaceholderConfigurer.class})
    public PropertySourcesPlaceholderConfigurer oauthPropertyConfigurer() {
        final PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer = new PropertySourcesPlaceholderConfigurer();

        YamlPropertiesFactoryBean yaml = new YamlPropertiesFactoryBean();
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();

        //忽略IO异常，保证在存在application.yml的情况下不存在oauth.yml时，依旧能使用
        try {
            yaml.setResources(resolver.getResources("classpath*:**/oauth.yml"));
            if (yaml.getObject() != null) {
                propertySourcesPlaceholderConfigurer.setProperties(yaml.getObject());
            }
        } catch (IOException e) {
            // After this warning the configurer is returned with no local properties set.
            log.warn("Can't find the external properties, attempt to read the application.yml.");
        }

        return propertySourcesPlaceholderConfigurer;
    }

    // Built only when no other OAuth2SsoUserService bean exists; a UserConverter bean must be
    // available for injection, and its type parameter carries through to the service.
    @Bean
    @ConditionalOnMissingBean({OAuth2SsoUserService.class})
    public <T> OAuth2SsoUserService<T> ssoUserService(UserConverter<T> userConverter) {
        return new DefaultUserService<>(userConverter);
    }
}
