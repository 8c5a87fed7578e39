// Stand-in for the unpublished framework library's class of the same name.
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.stats.Statistics;

import java.util.List;

/**
 * Answers each request it takes with one event holding the current statistics by name.
 */
public class ApplicationStatusModule implements Runnable {

    private final Source<Message> source;
    private final Sink<Message> dest;

    public ApplicationStatusModule(Settings settings, Source<Message> source, Sink<Message> dest) {
        this.source = source;
        this.dest = dest;
    }

    @Override
    public void run() {
        try {
            while (source.take() != null) {
                dest.put(new MessageBatch(List.of(Statistics.PROCESS.values())));
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
