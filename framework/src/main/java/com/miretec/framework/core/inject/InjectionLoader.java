/*
 * Lazily created, process-wide container. The first call to any static entry point scans the
 * packages named by ApplicationInitializer's BeanScan. It tries to instantiate each class
 * annotated WebEndpoint, Bean or DAO and stores one instance per key. loadResources then fills
 * each stored bean's @Resource fields from that map, runs every registered post-processor on it,
 * and calls init on LifeCycleBean instances. Post-processors added after loadResources never see
 * the stored beans.
 */
package com.miretec.framework.core.inject;

import com.miretec.framework.core.ApplicationInitializer;
import com.miretec.framework.annotation.Bean;
import com.miretec.framework.annotation.BeanScan;
import com.miretec.framework.annotation.DAO;
import com.miretec.framework.annotation.WebEndpoint;
import com.miretec.framework.core.inject.processor.InjectPostProcessor;
import com.miretec.framework.core.inject.processor.LifeCycleBean;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ClassUtils;
import org.reflections.Reflections;

public class InjectionLoader {

    /**
     * Created on first use by getLoader and kept for the life of the class.
     */
    private static InjectionLoader loader;

    private List<InjectPostProcessor> processors;

    /**
     * Keyed by a bean's first declared interface, or by its own class when it declares none; a
     * later bean with the same key replaces the earlier one.
     */
    private Map<Class<?>, Object> beanMap = new HashMap<>();

    // 私有构造函数，不允许外部调用
    private InjectionLoader() {
        // Initialised before scanning so that addPostProcessor can append to it as soon as the
        // loader exists.
        processors = new ArrayList<>();
        //获取注解BeanScan
        BeanScan beanScan = ApplicationInitializer.class.getAnnotation(BeanScan.class);
        //通过注解获取扫描的包进行bean的加载
        Object[] packageNames = beanScan != null ? beanScan.value() : new String[]{getClass().getPackage().getName()};

        // 添加扫描的Bean类
        Reflections reflections = new Reflections(packageNames);
        //找出所有WebEndpoint注解的类
        Set<Class<?>> classSet = reflections.getTypesAnnotatedWith(WebEndpoint.class);
        classSet.addAll(reflections.getTypesAnnotatedWith(Bean.class));
        classSet.addAll(reflections.getTypesAnnotatedWith(DAO.class));
        // 创建实例化的类并缓存起来
        for (Class<?> cls : classSet) {
            addBean(cls);
        }

    }

    /**
     * 执行 Bean 资源加载
     */
    public static void loadResources() {
        getLoader().initBeans();
    }

    /**
     * 添加后置处理器
     */
    public static void addPostProcessor(InjectPostProcessor processor) {
        getLoader().processors.add(processor);
    }

    public static void loadResource(Object object) {
        getLoader().inject(object);
    }

    /**
     * Synchronized, so concurrent first calls build the container only once.
     */
    private static synchronized InjectionLoader getLoader() {
        if (loader == null) {
            loader = new InjectionLoader();
        }
        return loader;
    }

    public static InjectionLoader sharedLoader() {
        return getLoader();
    }

    /**
     * Matches on each stored instance's runtime class, so an instance stored under an interface
     * key is still found by a query for its concrete class.
     */
    public <T> List<T> getBeansOfType(Class<T> type) {
        return beanMap
                .values()
                .stream()
                .filter(e -> ClassUtils.isAssignable(e.getClass(), type))
                .map(type::cast)
                .collect(Collectors.toList());
    }

    private void addBean(Class<?> beanClass) {
        try {
            Object obj = beanClass.newInstance();
            // Only the first interface counts: a class implementing FooService and Serializable is
            // stored under FooService.
            if (ArrayUtils.isNotEmpty(beanClass.getInterfaces())) {
                beanMap.put(beanClass.getInterfaces()[0], obj);
            } else {
                beanMap.put(beanClass, obj);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            // A class that cannot be instantiated is only logged and is left out of the map, so
            // fields that depend on it are injected as null.
            e.printStackTrace();
        }
    }

    /**
     * Description: 对所有已加载的 Bean 进行属性注入
     */
    private void initBeans() {
        for (Object bean : beanMap.values()) {
            // 完成 Bean 的属性注入
            inject(bean);
        }
    }

    private void inject(final Object bean) {
        for (Field field : bean.getClass().getDeclaredFields()) {
            if (field.getAnnotation(Resource.class) != null) {
                Class<?> typeClass = field.getType();
                field.setAccessible(true);
                try {
                    // The lookup uses the field's exact declared type, so a field typed as an
                    // implementation class gets null when that bean is stored under its interface.
                    field.set(bean, beanMap.get(typeClass));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        if (CollectionUtils.isNotEmpty(processors)) {
            for (InjectPostProcessor processor : processors) {
                // Processors run in the order they were added, after field injection.
                processor.process(bean);
            }
        }
        // init runs last, so it sees injected fields and any post-processing already done.
        if (bean instanceof LifeCycleBean) {
            ((LifeCycleBean) bean).init();
        }
    }

}
