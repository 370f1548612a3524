package com.miretec.oauth.spring.annotation;

import com.miretec.oauth.spring.configuration.OAuthClientConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * For Spring MVC without Boot: imports the client configuration only. The application declares an
 * OAuthProperties bean (for example OAuthProperties.load("/oauth.properties")), and the servlet
 * container runs the filters.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(value = OAuthClientConfiguration.class)
public @interface EnableSpringOAuth {

}
