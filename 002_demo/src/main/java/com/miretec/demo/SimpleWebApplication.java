/*
 * Boots the Spring application, scanning every package under com.miretec for components,
 * registering servlet-annotated classes such as @WebFilter filters, and enabling the
 * SpringBootOAuth integration.
 */
package com.miretec.demo;

import com.miretec.oauth.spring.annotation.SpringBootOAuth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletComponentScan;

@SpringBootApplication(scanBasePackages = "com.miretec.*")
@ServletComponentScan
@SpringBootOAuth
public class SimpleWebApplication {

    private static final Logger log = LoggerFactory.getLogger(SimpleWebApplication.class);

    public static void main(String[] args) {
        // SpringApplication.run throws if startup fails, so the log line is reached only after the
        // context has started.
        if (null != SpringApplication.run(SimpleWebApplication.class, args)) {
            log.info("Sample Web Application Startup!");
        }
    }

}
