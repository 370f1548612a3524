package com.miretec.framework.core.inject.processor;

/**
 * @Desc 生命周期对象
 * 此接口的 init 方法是在完成了 Bean 的属性注入之后调用的
 **/
public interface LifeCycleBean {

    default void init() {
    }

    /**
     * Called at context shutdown for each loaded bean implementing this.
     */
    default void destroy() {
    }
}
