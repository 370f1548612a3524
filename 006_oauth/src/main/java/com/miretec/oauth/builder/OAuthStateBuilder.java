/*
 * Produces the state string used in the OAuth flow; implementations decide how it is generated.
 */
package com.miretec.oauth.builder;

/**
 * OAuth state参数生成器
 */
public interface OAuthStateBuilder {

    String build();
}
