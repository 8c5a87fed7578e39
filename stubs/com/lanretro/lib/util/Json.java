// Stand-in for the unpublished framework library's class of the same name.
package com.lanretro.lib.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;
import java.util.Map;

/**
 * Writes events as JSON.
 */
public final class Json {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Json() {
    }

    /**
     * Appends the event as JSON and returns sb.
     */
    public static StringBuilder toString(Map<String, Object> event, StringBuilder sb) {
        try {
            return sb.append(MAPPER.writeValueAsString(event));
        } catch (JsonProcessingException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Returns the event as UTF-8 JSON.
     */
    public static byte[] toBytes(Map<String, Object> event) {
        try {
            return MAPPER.writeValueAsBytes(event);
        } catch (JsonProcessingException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
