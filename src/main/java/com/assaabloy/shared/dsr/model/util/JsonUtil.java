/*
 * Turns any object into indented JSON through one shared, preconfigured Jackson ObjectMapper, and
 * returns a fallback text chosen by the caller instead of throwing.
 */
package com.assaabloy.shared.dsr.model.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Renders objects as JSON for log lines.
 */
public final class JsonUtil {

    /**
     * The mapper is configured once here and never changed afterwards, so threads can share it;
     * objects with no properties are written as {} instead of failing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private JsonUtil() {
    }

    /**
     * Returns the object as indented JSON, or the given fallback text when it cannot be written.
     */
    public static String toIndentedJson(Object object, String fallback) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException | RuntimeException e) {
            return fallback;
        }
    }
}
