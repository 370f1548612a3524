package com.miretec.framework.core.inject.processor;

/**
 * Desc: 注入后置处理器
 */
public interface InjectPostProcessor {
    /**
     * 根据实例做后置处理
     */
    void process(Object bean);
}
