/*
 * Turns @WebEndpoint beans into routes. For each bean, it reads the class-level @Mapping prefix
 * and scans the declared methods for Get, Post, Put and Delete annotations. Each such annotation
 * registers a reflective HttpHandler in the HttpMapping supplied by the ApplicationInitializer.
 * Paths are built by concat, which normalizes each non-blank piece with that mapping's fix before
 * joining, so prefixes with or without slashes combine cleanly.
 */
package com.miretec.framework.core.web;

import com.miretec.framework.core.ApplicationInitializer;
import com.miretec.framework.annotation.Mapping;
import com.miretec.framework.annotation.WebEndpoint;
import com.miretec.framework.annotation.mapping.Delete;
import com.miretec.framework.annotation.mapping.Get;
import com.miretec.framework.annotation.mapping.Post;
import com.miretec.framework.annotation.mapping.Put;
import com.miretec.framework.core.enums.HttpMethod;
import com.miretec.framework.core.inject.processor.InjectPostProcessor;
import com.miretec.framework.core.mapping.HttpMapping;
import com.miretec.framework.core.mapping.support.HttpHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 负责路由映射
 * </p>
 */
@RequiredArgsConstructor
public class DispatchBeanProcessor implements InjectPostProcessor {

    private final ApplicationInitializer initializer;

    // 支持的注解集合
    private List<Class<? extends Annotation>> supportedAnnotations = Arrays.asList(Get.class, Post.class, Put.class, Delete.class);

    @Override
    public void process(Object bean) {

        Class<?> beanClass = bean.getClass();

        //获取WebEndpoint注解
        WebEndpoint endpoint = beanClass.getAnnotation(WebEndpoint.class);

        // 若被标记，则进入handler，进一步映射方法
        if (null != endpoint) {

            // ClassMapping，获取父路径
            Mapping mapping = beanClass.getAnnotation(Mapping.class);
            // A bean without a class @Mapping gets an empty prefix, so PortalEndpoint's "/portal"
            // stays "/portal". By contrast, "platforms/v2" is normalized to "/platforms/v2".
            String parentPath = mapping == null ? "" : mapping.value();

            // 映射方法
            for (Method method : beanClass.getDeclaredMethods()) {

                // method 上的映射注解
                List<Annotation> annotations = filterAnnotation(method.getAnnotations());

                // method 上的路径
                Mapping methodMapping = method.getAnnotation(Mapping.class);
                // getDeclaredMethods skips inherited methods, so only handlers declared on the
                // bean's own class are routed.
                String methodPath = methodMapping == null ? "" : methodMapping.value();

                // 如果methodMapping不为空，则添加之
                if (CollectionUtils.isNotEmpty(annotations)) {
                    for (Annotation annotation : annotations) {
                        // A method with several verb annotations gets one route for each. For
                        // example, @Post("/portal") and @Get("/portal") on PortalEndpoint.proxy
                        // register both verbs.
                        addMapping(annotation, parentPath, methodPath, method, bean);
                    }
                }
            }
        }
    }

    // 过滤注解并不是支持的注解
    private List<Annotation> filterAnnotation(Annotation[] annotations) {
        List<Annotation> filtered = new ArrayList<>();
        for (Annotation annotation : annotations) {
            if (supportedAnnotations.contains(annotation.annotationType())) {
                filtered.add(annotation);
            }
        }
        return filtered;
    }

    // 添加一个拦截的Handler
    private void addMapping(Annotation annotation, String parentPath, String methodPath ,final Method method, final Object target) {

        HandlerMethodDescriptor descriptor = null;
        Class<? extends Annotation> type = annotation.annotationType();

        // 映射方法并包装为处理方法描述实体
        if (type.equals(Get.class)) {
            descriptor = new HandlerMethodDescriptor(((Get) annotation).value(), HttpMethod.GET);
        }else if (type.equals(Post.class)) {
            descriptor = new HandlerMethodDescriptor(((Post) annotation).value(), HttpMethod.POST);
        }else if (type.equals(Put.class)){
            descriptor = new HandlerMethodDescriptor(((Put) annotation).value(), HttpMethod.PUT);
        }else if (type.equals(Delete.class)){
            descriptor = new HandlerMethodDescriptor(((Delete) annotation).value(), HttpMethod.DELETE);
        }

        if (null != descriptor) {

            // 映射注册信息
            HttpMapping httpMapping = initializer.mapping();

            // 获取处理方法映射路径
            String path = StringUtils.isBlank(descriptor.getUri()) ? (StringUtils.isBlank(methodPath) ? concat(parentPath) : concat(parentPath, methodPath)) : concat(parentPath, descriptor.getUri());

            // 注册路由
            httpMapping.addMapping(descriptor.getMethod(), path, new HttpHandler() {

                @Override
                public Object handle(WebExchange exchange) throws ServletException {
                    try {
                        // The exchange is passed as the only argument, so each mapped method must
                        // take exactly one WebExchange parameter. Reflection errors and exceptions
                        // thrown by the method are all wrapped in a ServletException.
                        return method.invoke(target, exchange);
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new ServletException("处理方法时发生了异常！", e);
                    }
                }
            });
        }

    }

    private String concat(String... patterns) {

        StringBuilder sb = new StringBuilder();

        for (String pattern : patterns) {
            // Blank pieces are skipped, and each kept piece gets a leading slash and loses one
            // trailing slash before appending.
            if (StringUtils.isNotBlank(pattern)) sb.append(initializer.mapping().fix(pattern));
        }

        return sb.toString();
    }

    // 注解的处理器描述，包括请求路径与请求方式
    @Data
    @AllArgsConstructor
    private static class HandlerMethodDescriptor {
        private String uri;
        private HttpMethod method;
    }
}
