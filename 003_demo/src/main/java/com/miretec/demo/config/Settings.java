/*
 * Loads settings.properties from the classpath once, when the class is first used. get() prefers a
 * system property of the same key over the file.
 */
package com.miretec.demo.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 应用配置：读取 settings.properties，同名的系统属性（-Dkey=value）优先
 */
public final class Settings {

    private static final Properties properties = new Properties();

    static {
        // If loading fails, class initialization fails and every later use of Settings fails too.
        try (InputStream in = Settings.class.getResourceAsStream("/settings.properties")) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Settings() {
    }

    public static String get(String key) {
        // Looked up on every call, so a system property set before the call wins. A key found in
        // neither place gives null.
        return System.getProperty(key, properties.getProperty(key));
    }
}
