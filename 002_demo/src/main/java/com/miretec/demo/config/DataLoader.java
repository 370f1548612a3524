/*
 * On startup, after its services are injected, reads department and user arrays from JSON files on
 * the classpath and stores them through the two services. Departments are saved before users.
 */
package com.miretec.demo.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.miretec.demo.entity.Depart;
import com.miretec.demo.entity.User;
import com.miretec.demo.service.DepartService;
import com.miretec.demo.service.UserService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.annotation.PostConstruct;

import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/**
 * 启动时将 data/ 下的部门与用户数据存入数据仓库
 */
@Component
public class DataLoader {

    private final ObjectMapper objectMapper = new ObjectMapper();

    private final UserService userService;

    private final DepartService departService;

    public DataLoader(UserService userService, DepartService departService) {
        this.userService = userService;
        this.departService = departService;
    }

    /**
     * Runs once after construction; an exception here stops the bean from being created, so the
     * application does not start without its data.
     */
    @PostConstruct
    public void load() throws IOException {
        departService.saveList(Arrays.asList(read("data/departs.json", Depart[].class)));
        userService.saveList(Arrays.asList(read("data/users.json", User[].class)));
    }

    /**
     * Reads the whole resource into the given array type; a missing file or malformed JSON throws,
     * and the stream is closed either way.
     */
    private <T> T read(String path, Class<T> type) throws IOException {
        try (InputStream in = new ClassPathResource(path).getInputStream()) {
            return objectMapper.readValue(in, type);
        }
    }
}
