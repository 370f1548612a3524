/*
 * Checks both Spring entry points. With @SpringBootOAuth, an ApplicationContextRunner binds
 * oauth.client.* values, registers the filter beans and starts the client; a conflict bean removes
 * only the sign-on filter. With @EnableSpringOAuth, a plain context loads its settings from
 * /oauth.properties. Each test reads static accessors (OAuth2SsoClientInitializer.client,
 * SyncUserFilter.sharedProvider), so it checks the context it has just started.
 */
package com.miretec.oauth.spring;

import com.miretec.oauth.client.OAuth2SsoClient;
import com.miretec.oauth.client.OAuth2SsoClientInitializer;
import com.miretec.oauth.configuration.DefaultUserService;
import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.configuration.sync.SyncDomainService;
import com.miretec.oauth.configuration.sync.SyncTransformer;
import com.miretec.oauth.configuration.sync.SyncUserProvider;
import com.miretec.oauth.configuration.tools.UserConverter;
import com.miretec.oauth.domain.raw.LocalUser;
import com.miretec.oauth.domain.raw.Organization;
import com.miretec.oauth.filter.SyncUserFilter;
import com.miretec.oauth.spring.annotation.EnableSpringOAuth;
import com.miretec.oauth.spring.annotation.SpringBootOAuth;
import com.miretec.oauth.spring.config.ConflictOAuthConfiguration;
import com.miretec.oauth.spring.properties.OAuthProperties;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;

import static org.junit.jupiter.api.Assertions.*;

class SpringOAuthTest {

    /**
     * The test below expects the client's user service to be a DefaultUserService when the app
     * gives only this converter bean. The provider returns an empty list of local users.
     */
    @SpringBootOAuth
    static class BootApp {
        @Bean
        UserConverter<String> userConverter() {
            return LocalUser::getUsername;
        }

        @Bean
        SyncUserProvider<String> userProvider() {
            return Collections::emptyList;
        }
    }

    private final ApplicationContextRunner boot = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(ConfigurationPropertiesAutoConfiguration.class))
            .withUserConfiguration(BootApp.class)
            .withPropertyValues("oauth.client.client-id=demo002", "oauth.client.server-url=http://localhost:8000");

    @Test
    void springBootOAuthBindsPropertiesRegistersFiltersAndStartsTheClient() {
        boot.run(context -> {
            // Both filters must exist as beans named oauthFilter and handleFilter.
            assertTrue(context.containsBean("oauthFilter"));
            assertTrue(context.containsBean("handleFilter"));
            OAuth2SsoClient client = context.getBean(OAuth2SsoClient.class);
            // The bean must be the same instance the initializer publishes statically.
            assertSame(client, OAuth2SsoClientInitializer.client());
            assertEquals("demo002", client.getProperties().getClientId());
            assertEquals("http://localhost:8000/api/login/oauth/token", client.getProperties().getAccessTokenUri());
            assertTrue(client.getUserService() instanceof DefaultUserService);
            // The provider bean must be the one bound to SyncUserFilter.
            assertSame(context.getBean(SyncUserProvider.class), SyncUserFilter.sharedProvider());
        });
    }

    @Test
    void aConflictBeanTurnsTheSignOnFilterOff() {
        // The conflict bean removes only oauthFilter; handleFilter stays.
        boot.withBean(ConflictOAuthConfiguration.class).run(context -> {
            assertFalse(context.containsBean("oauthFilter"));
            assertTrue(context.containsBean("handleFilter"));
        });
    }

    /**
     * Without auto-configuration, the properties bean comes from the classpath file. The
     * transformer's syncService returns null; the test checks only that it is registered under its
     * bean name.
     */
    @EnableSpringOAuth
    static class MvcApp {
        @Bean
        OAuthProperties oAuthProperties() throws Exception {
            return OAuthProperties.load("/oauth.properties");
        }

        @Bean
        SyncTransformer<Organization, Organization> depart() {
            return new SyncTransformer<Organization, Organization>() {
                public Class<Organization> javaType() {
                    return Organization.class;
                }

                public Organization transform(Organization domain, Map<String, Organization> domainMap) {
                    return domain;
                }

                public SyncDomainService<Organization> syncService() {
                    return null;
                }
            };
        }
    }

    @Test
    void enableSpringOAuthStartsTheClientFromAPropertiesFile() {
        // Closing the context in try-with-resources ends it after the checks, but the static
        // client it published stays readable.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(MvcApp.class)) {
            OAuth2SsoProperties properties = OAuth2SsoClientInitializer.client().getProperties();
            assertEquals("demo005", properties.getClientId());
            assertEquals("secret005", properties.getClientSecret());
            assertEquals("http://localhost:8085/oauth/callback", properties.getRedirectUri());
            assertTrue(properties.isAutoRedirect());
            assertTrue(properties.getAuditing());
            // The allowUris entry from the file is split at its comma into this two-element set.
            assertEquals(new HashSet<>(Arrays.asList("/public/**", "/login")), properties.getAllowUris());
            // The bean name "depart" is the key under which the transformer is registered, and the
            // same instance is returned.
            assertSame(context.getBean("depart"), OAuth2SsoClientInitializer.acceptTransform("depart"));
        }
    }
}
