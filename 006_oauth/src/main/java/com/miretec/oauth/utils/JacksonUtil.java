/*
 * Wraps one shared ObjectMapper for reading and writing JSON and for turning objects into property
 * maps.
 */
package com.miretec.oauth.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * JSON工具，未知属性将被忽略
 */
public final class JacksonUtil {

    /**
     * Created once and shared; unknown JSON properties are skipped instead of failing, so payloads
     * with extra fields still parse.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JacksonUtil() {
    }

    /**
     * A blank string gives null.
     */
    public static <T> T fromJson(String json, Class<T> type) throws IOException {
        return StringUtils.isBlank(json) ? null : MAPPER.readValue(json, type);
    }

    public static <T> T fromJson(String json, TypeReference<T> type) throws IOException {
        return StringUtils.isBlank(json) ? null : MAPPER.readValue(json, type);
    }

    public static <T> List<T> json2List(String json, Class<T> type) throws IOException {
        // Unlike fromJson, a blank string is not turned into null here and reaches Jackson as is.
        return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
    }

    public static Map<String, Object> json2Map(String json) throws IOException {
        return fromJson(json, new TypeReference<Map<String, Object>>() {
        });
    }

    public static String toJson(Object object) throws IOException {
        return MAPPER.writeValueAsString(object);
    }

    public static Map<String, Object> toMap(Object object) {
        // CollectionComparator compares records with these maps; convertValue goes through
        // Jackson's serialization, so JsonProperty names and custom serializers shape the keys.
        return MAPPER.convertValue(object, new TypeReference<Map<String, Object>>() {
        });
    }
}
