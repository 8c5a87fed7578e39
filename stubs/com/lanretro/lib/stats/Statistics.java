// Stand-in for the unpublished framework library's class of the same name.
package com.lanretro.lib.stats;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Supplier;

/**
 * Holds the application's named values, one instance per process, which the status module reports.
 */
public class Statistics {

    public static final Statistics PROCESS = new Statistics();

    private final Map<String, Supplier<?>> values = new ConcurrentSkipListMap<>();

    private Statistics() {
    }

    /**
     * Enters a value under a name, replacing the one it held.
     */
    public void register(String name, Supplier<?> value) {
        values.put(name, value);
    }

    /**
     * Returns the current values by name.
     */
    public Map<String, Object> values() {
        Map<String, Object> result = new TreeMap<>();
        values.forEach((name, value) -> result.put(name, value.get()));
        return result;
    }
}
