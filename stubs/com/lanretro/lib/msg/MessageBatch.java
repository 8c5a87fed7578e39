// Stand-in for the unpublished framework library's class of the same name.
package com.lanretro.lib.msg;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds a batch of events, each a map of field names to values.
 */
public class MessageBatch extends Message implements Iterable<Map<String, Object>> {

    private final List<Map<String, Object>> events;

    public MessageBatch(List<Map<String, Object>> events) {
        this.events = events;
    }

    public int size() {
        return events.size();
    }

    @Override
    public Iterator<Map<String, Object>> iterator() {
        return events.iterator();
    }
}
