/*
 * Runtime-retained method annotation holding a mapping path; when no path is given, value returns
 * the empty string.
 */
package com.miretec.framework.annotation.mapping;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Get {

    /**
     * The path of the mapping.
     */
    String value() default "";

}
