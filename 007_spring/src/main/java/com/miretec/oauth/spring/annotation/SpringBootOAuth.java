/*
 * Put on a type that Spring processes, this annotation uses @Import to bring OAuthRegistryConfig
 * into the context, and with it the OAuth beans and servlet filters.
 */
package com.miretec.oauth.spring.annotation;

import com.miretec.oauth.spring.config.OAuthRegistryConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(value = OAuthRegistryConfig.class)
public @interface SpringBootOAuth {

}
