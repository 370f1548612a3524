/*
 * Spring MVC setup for the demo. It scans com.miretec.demo for beans, which picks up OAuthConfig
 * and the auth classes, and turns on OAuth support through @EnableSpringOAuth. It maps view names
 * to JSP files, serves static files, and passes requests that no controller maps on to the
 * container's default servlet.
 */
package com.miretec.demo.config;

import com.miretec.oauth.spring.annotation.EnableSpringOAuth;

import java.nio.charset.Charset;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.config.annotation.DefaultServletHandlerConfigurer;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.view.JstlView;
import org.springframework.web.servlet.view.UrlBasedViewResolver;

@EnableWebMvc
@Configuration
@ComponentScan(basePackages = {"com.miretec.demo"})
@EnableSpringOAuth
public class WebConfig implements WebMvcConfigurer {

    private static final Logger log = LoggerFactory.getLogger(WebConfig.class);

    /**
     * JSP视图解析器，视图位于/views/下
     */
    @Bean
    public ViewResolver resolver() {
        // A view name such as "index" resolves to "/views/index.jsp" and is rendered through
        // JstlView.
        UrlBasedViewResolver viewResolver = new UrlBasedViewResolver();
        viewResolver.setPrefix("/views/");
        viewResolver.setViewClass(JstlView.class);
        viewResolver.setSuffix(".jsp");
        return viewResolver;
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        log.debug("setting up resource handlers");
        // A request such as /resources/app.js is served from the web app's /resources/ folder.
        registry.addResourceHandler("/resources/**").addResourceLocations("/resources/");
    }

    @Override
    public void configureDefaultServletHandling(DefaultServletHandlerConfigurer configurer) {
        log.debug("configureDefaultServletHandling");
        // Requests with no controller mapping are forwarded to the container's default servlet
        // instead of failing in the dispatcher.
        configurer.enable();
    }

    @Override
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        // Only the StringHttpMessageConverter instances already in the list are changed, so String
        // bodies without an explicit charset are written in the JVM default charset instead of the
        // converter's own default.
        for (HttpMessageConverter<?> converter : converters) {
            if (converter instanceof StringHttpMessageConverter) {
                ((StringHttpMessageConverter) converter).setDefaultCharset(Charset.defaultCharset());
            }
        }
    }
}
