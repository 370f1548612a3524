/*
 * Registers Spring MVC's DispatcherServlet on "/" with a servlet context built from WebConfig when
 * the container runs Spring's initializer. No separate root context is created, since
 * getRootConfigClasses returns null.
 */
package com.miretec.demo.config;

import org.springframework.web.servlet.support.AbstractAnnotationConfigDispatcherServletInitializer;

/**
 * 由Servlet容器发现并启动：在容器中创建WebConfig上下文与DispatcherServlet
 */
public class WebInitializer extends AbstractAnnotationConfigDispatcherServletInitializer {

    @Override
    protected Class<?>[] getRootConfigClasses() {
        return null;
    }

    @Override
    protected Class<?>[] getServletConfigClasses() {
        return new Class<?>[]{WebConfig.class};
    }

    @Override
    protected String[] getServletMappings() {
        return new String[]{"/"};
    }
}
