// Stand-in for the unpublished framework library's class of the same name.
package com.lanretro.lib.flex;

import java.util.Map;

/**
 * Reads typed settings from a map whose values may be strings, as read from a properties file.
 */
public class FlexMap {

    private final Map<String, ?> map;

    private FlexMap(Map<String, ?> map) {
        this.map = map;
    }

    public static FlexMap over(Map<String, ?> map) {
        return new FlexMap(map);
    }

    /**
     * Returns the value as a String; a missing or empty value throws IllegalArgumentException.
     */
    public String getRequiredStringNonEmpty(String name) {
        Object value = map.get(name);
        if (value == null || value.toString().isEmpty()) {
            throw new IllegalArgumentException("Missing setting: " + name);
        }
        return value.toString();
    }

    /**
     * Returns the default when the value is absent; a value that is not a whole number above 0
     * throws IllegalArgumentException.
     */
    public int getPositiveInteger(String name, int defaultValue) {
        Object value = map.get(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            int result = Integer.parseInt(value.toString().trim());
            if (result > 0) {
                return result;
            }
        } catch (NumberFormatException ex) {
            // reported below
        }
        throw new IllegalArgumentException("Setting " + name + " must be a whole number above 0: " + value);
    }
}
