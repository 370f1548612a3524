package com.miretec.oauth.utils;

import java.beans.PropertyDescriptor;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * 属性复制工具
 */
public final class CopyUtils {

    private CopyUtils() {
    }

    /**
     * Copies every readable, non-null property of the source onto the target where the target can
     * write it, and returns the target.
     */
    public static <T> T copyProps(T source, T target) {
        try {
            copy(source, target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("属性复制失败：" + e.getMessage(), e);
        }
        return target;
    }

    private static void copy(Object source, Object target) throws ReflectiveOperationException {
        for (PropertyDescriptor descriptor : PropertyUtils.getPropertyDescriptors(source)) {
            String name = descriptor.getName();
            if (PropertyUtils.isReadable(source, name) && PropertyUtils.isWriteable(target, name)) {
                Object value = PropertyUtils.getProperty(source, name);
                if (null != value) {
                    PropertyUtils.setProperty(target, name, value);
                }
            }
        }
    }
}
