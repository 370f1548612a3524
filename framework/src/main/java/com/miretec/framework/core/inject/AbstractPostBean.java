/*
 * Base class whose constructor runs injection and post-processors on each new instance.
 */
package com.miretec.framework.core.inject;

/**
 * Desc: bean动态注入
 */
public abstract class AbstractPostBean {

    public AbstractPostBean() {
        InjectionLoader.loadResource(this);
    }
}
