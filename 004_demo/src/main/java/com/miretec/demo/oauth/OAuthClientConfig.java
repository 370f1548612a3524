/*
 * At lifecycle init, loads /oauth.properties from the classpath root and then builds the SSO
 * client from it, so loading must come first. Keys that are blank or missing are skipped, which
 * leaves the client's own values in place. The client gets these settings, a session converter and
 * a user service. That service maps a LocalUser back to a User by its outer id. A provider built
 * on both DAOs is bound for user sync.
 */
package com.miretec.demo.oauth;

import com.miretec.demo.dao.DepartDAO;
import com.miretec.demo.dao.UserDAO;
import com.miretec.demo.entity.User;
import com.miretec.demo.oauth.support.OAuthProperties;
import com.miretec.demo.oauth.support.OAuthSessionConverter;
import com.miretec.demo.oauth.support.OAuthUserProvider;
import com.miretec.framework.annotation.Bean;
import com.miretec.framework.core.inject.processor.LifeCycleBean;
import com.miretec.oauth.client.DefaultOAuth2SsoClient;
import com.miretec.oauth.configuration.DefaultUserService;
import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.configuration.tools.UserConverter;
import com.miretec.oauth.domain.raw.LocalUser;
import com.miretec.oauth.filter.SyncUserFilter;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Resource;

import lombok.SneakyThrows;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Bean
public class OAuthClientConfig implements LifeCycleBean {

    private static final Logger log = LoggerFactory.getLogger(OAuthClientConfig.class);

    private final Properties oAuthProperties = new Properties();

    @Resource
    private UserDAO userDAO;
    @Resource
    private DepartDAO departDAO;

    @Override
    @SneakyThrows
    public void init() {
        log.info("=======开始加载oauth配置文件==============");
        // If the file is missing, the stream is null and load fails; @SneakyThrows rethrows any
        // IOException without declaring it, so init aborts.
        try (InputStream in = this.getClass().getResourceAsStream("/oauth.properties")) {
            oAuthProperties.load(in);
        }
        log.info("=======完成加载oauth配置文件==============");
        this.initOAuthClient();
    }

    private void initOAuthClient() {
        final DefaultOAuth2SsoClient client = new DefaultOAuth2SsoClient();
        final OAuth2SsoProperties properties = new OAuth2SsoProperties();
        // Auditing defaults to true when the key is absent; any value other than "true", in any
        // case, gives false.
        properties.setAuditing(Boolean.valueOf(oAuthProperties.getProperty(OAuthProperties.AUDIT, "true")));
        properties.setClientId(oAuthProperties.getProperty(OAuthProperties.CLIENT_ID));
        properties.setClientSecret(oAuthProperties.getProperty(OAuthProperties.CLIENT_SECRET));
        if(StringUtils.isNotBlank(oAuthProperties.getProperty(OAuthProperties.LOCAL_URL))){
            properties.setLocalUrl(oAuthProperties.getProperty(OAuthProperties.LOCAL_URL));
        }
        if(StringUtils.isNotBlank(oAuthProperties.getProperty(OAuthProperties.SERVER_URL))){
            properties.setServerUrl(oAuthProperties.getProperty(OAuthProperties.SERVER_URL));
        }
        if(StringUtils.isNotBlank(oAuthProperties.getProperty(OAuthProperties.REDIRECT_URI))){
            properties.setRedirectUri(oAuthProperties.getProperty(OAuthProperties.REDIRECT_URI));
        }
        if(StringUtils.isNotBlank(oAuthProperties.getProperty(OAuthProperties.USER_AUTHORIZATION_URI))){
            properties.setUserAuthorizationUri(oAuthProperties.getProperty(OAuthProperties.USER_AUTHORIZATION_URI));
        }
        if(StringUtils.isNotBlank(oAuthProperties.getProperty(OAuthProperties.USER_LOGOUT_URI))){
            properties.setUserLogoutUri(oAuthProperties.getProperty(OAuthProperties.USER_LOGOUT_URI));
        }
        // parseBoolean returns false for a missing key, so auto-redirect stays off unless the
        // value is "true".
        properties.setAutoRedirect(Boolean.parseBoolean(oAuthProperties.getProperty(OAuthProperties.IS_AUTO_REDIRECT)));
        final Set<String> allowUris = new HashSet<>();
        if(StringUtils.isNotBlank(oAuthProperties.getProperty(OAuthProperties.ALLOW_URIS))){
            // Values are split on commas without trimming, so "/a, /b" yields "/a" and " /b" with
            // a leading space.
            final String[] uris = oAuthProperties.getProperty(OAuthProperties.ALLOW_URIS).split(",");
            if(ArrayUtils.isNotEmpty(uris)){
                allowUris.addAll(Arrays.asList(uris));
            }
        }
        // /login.jsp is always allowed, whatever the file lists; the set drops a duplicate if the
        // file lists it too.
        allowUris.add("/login.jsp");
        properties.setAllowUris(allowUris);

        // These two paths are fixed here and cannot be set from the file.
        properties.setUserInfoUri("/api/login/user-info");
        properties.setCheckAccessTokenUri("/api/login/oauth/check_token");

        SyncUserFilter.bind(new OAuthUserProvider(userDAO, departDAO));
        client.setProperties(properties);
        client.setSessionConverter(new OAuthSessionConverter());
        client.setUserInfoService(new DefaultUserService(new UserConverter<User>() {
            @Override
            public User convert(LocalUser localUser) {
                // The outer id is String.valueOf(user id), set in OAuthUserProvider.transform, so
                // Long.valueOf turns it back into that id; a non-numeric id throws
                // NumberFormatException.
                return userDAO.selectById(Long.valueOf(localUser.getOuterId()));
            }
        }));
        // Called last, once every setter above has run.
        client.init();
    }
}
