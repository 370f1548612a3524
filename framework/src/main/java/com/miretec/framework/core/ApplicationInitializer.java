/*
 * Singleton that owns the application's HTTP mapping table and runs startup. Its BeanScan
 * annotation names the packages that InjectionLoader scans for beans. init registers a dispatch
 * post-processor that is given this instance, injects all scanned beans, then injects the
 * initializer itself. Request handling later looks up handlers through getMapping.
 */
package com.miretec.framework.core;

import com.miretec.framework.annotation.BeanScan;
import com.miretec.framework.core.enums.HttpMethod;
import com.miretec.framework.core.inject.InjectionLoader;
import com.miretec.framework.core.mapping.HttpMapping;
import com.miretec.framework.core.mapping.impl.SimpleHttpMapping;
import com.miretec.framework.core.mapping.support.HttpHandler;
import com.miretec.framework.core.web.DispatchBeanProcessor;

import lombok.extern.slf4j.Slf4j;

/**
 * @Desc 初始化
 **/
@Slf4j
@BeanScan("com.miretec.demo")
public class ApplicationInitializer {

    /**
     * Created eagerly when the class loads, so sharedApplication always returns this same
     * instance.
     */
    private static final ApplicationInitializer application = new ApplicationInitializer();

    /**
     * 接口映射
     */
    private HttpMapping mapping = new SimpleHttpMapping();


    public static ApplicationInitializer sharedApplication() {
        return application;
    }


    public void init() {
        log.info("===== Start web application initializing!=========");
        // Must run before loadResources, because processors only act on beans injected after they
        // are added.
        InjectionLoader.addPostProcessor(new DispatchBeanProcessor(this));
        InjectionLoader.loadResources();
        // The initializer is not in the loader's bean map, so it is passed in separately to get
        // the same injection and post-processing.
        InjectionLoader.loadResource(this);
        log.info("Web application initializing finished successfully!");
    }


    public HttpMapping mapping() {
        return mapping;
    }

    /**
     * Delegates directly to the mapping table built during init.
     */
    public HttpHandler getMapping(HttpMethod httpMethod, String uri) {
        return mapping.getMapping(httpMethod, uri);
    }
}
