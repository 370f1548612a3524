package com.miretec.oauth.spring.config;

/**
 * @Desc 冲突配置
 */
public class ConflictOAuthConfiguration {

}
