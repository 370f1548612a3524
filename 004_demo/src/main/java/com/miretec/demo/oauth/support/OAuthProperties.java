/*
 * Key names that OAuthClientConfig looks up in oauth.properties to fill the SSO client settings;
 * all share the oauth.client prefix.
 */
package com.miretec.demo.oauth.support;

public interface OAuthProperties {

    String AUDIT = "oauth.client.audit";
    String CLIENT_ID = "oauth.client.clientId";
    String CLIENT_SECRET = "oauth.client.clientSecret";
    String LOCAL_URL = "oauth.client.localUrl";
    String SERVER_URL = "oauth.client.serverUrl";
    String REDIRECT_URI = "oauth.client.redirectUri";
    String USER_AUTHORIZATION_URI = "oauth.client.userAuthorizationUri";
    String USER_LOGOUT_URI = "oauth.client.userLogoutUri";
    String IS_AUTO_REDIRECT = "oauth.client.autoRedirect";
    String ALLOW_URIS = "oauth.client.allowUris";

}
