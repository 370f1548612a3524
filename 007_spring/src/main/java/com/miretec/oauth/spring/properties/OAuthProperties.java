/*
 * Extends OAuth2SsoProperties with an audit alias for auditing, and a loader that fills an
 * instance from a classpath properties file. load keeps only keys with the oauth.client. prefix
 * and sets each remaining name as a bean property through Commons BeanUtils: Set properties from
 * comma-separated lists, anything else by BeanUtils conversion.
 */
package com.miretec.oauth.spring.properties;

import com.miretec.oauth.configuration.OAuth2SsoProperties;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;

/**
 * @Desc oauth.client.* 配置
 */
public class OAuthProperties extends OAuth2SsoProperties {

    /**
     * The rest of the key after this prefix is used as the bean property name; for example
     * oauth.client.clientId sets clientId.
     */
    public static final String PREFIX = "oauth.client.";

    /**
     * 是否开启审计，同 auditing
     */
    public void setAudit(Boolean audit) {
        // Lets load's BeanUtils call set the auditing flag from an oauth.client.audit key.
        setAuditing(audit);
    }

    /**
     * 从类路径的properties文件读取 oauth.client.* 配置；集合以逗号分隔
     *
     * @param path 类路径，例如 /oauth.properties
     */
    public static OAuthProperties load(String path) throws IOException, InvocationTargetException, IllegalAccessException {
        Properties source = new Properties();
        try (InputStream in = OAuthProperties.class.getResourceAsStream(path)) {
            // getResourceAsStream returns null for a missing resource, which is reported as an
            // IOException naming the path.
            if (null == in) {
                throw new IOException("配置文件不存在：" + path);
            }
            source.load(in);
        }
        OAuthProperties properties = new OAuthProperties();
        for (String key : source.stringPropertyNames()) {
            if (key.startsWith(PREFIX)) {
                String name = key.substring(PREFIX.length());
                String value = source.getProperty(key).trim();
                try {
                    if (Set.class.equals(PropertyUtils.getPropertyType(properties, name))) {
                        PropertyUtils.setProperty(properties, name, new HashSet<>(Arrays.asList(value.split("\\s*,\\s*"))));
                        continue;
                    }
                } catch (NoSuchMethodException e) {
                    // A key whose property type lookup throws NoSuchMethodException is skipped.
                    continue;
                }
                // Non-Set properties are converted from the string by BeanUtils, so "true" sets a
                // boolean flag.
                BeanUtils.setProperty(properties, name, value);
            }
        }
        return properties;
    }
}
