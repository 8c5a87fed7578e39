// Stand-in for the unpublished framework library's class of the same name.
package com.lanretro.lib.stats;

import com.lanretro.lib.msg.Settings;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the events a forwarder delivered.
 */
public class ForwarderStatistics {

    private final AtomicLong successful = new AtomicLong();

    public ForwarderStatistics(Settings settings) {
    }

    /**
     * Enters the count of delivered events under the name "successful".
     */
    public void register(Statistics statistics) {
        statistics.register("successful", successful::get);
    }

    public void successful(int count) {
        successful.addAndGet(count);
    }
}
