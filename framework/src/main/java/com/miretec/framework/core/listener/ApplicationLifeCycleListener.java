/*
 * Servlet context listener tying the framework to the container lifecycle. On startup it runs the
 * initializer, which scans, injects and maps beans. On shutdown it calls destroy on each stored
 * bean that implements LifeCycleBean.
 */
package com.miretec.framework.core.listener;

import com.miretec.framework.core.ApplicationInitializer;
import com.miretec.framework.core.inject.InjectionLoader;
import com.miretec.framework.core.inject.processor.LifeCycleBean;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * @Desc 应用生命周期监听器
 **/
public class ApplicationLifeCycleListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        System.out.println("==========servlet context initialized==================");
        ApplicationInitializer.sharedApplication().init();
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // The beans come from the loader's map, so the initializer itself and beans built outside
        // the scan are not destroyed here.
        InjectionLoader.sharedLoader().getBeansOfType(LifeCycleBean.class).forEach(LifeCycleBean::destroy);
        System.out.println("==========servlet context destroyed==================");
    }

}
