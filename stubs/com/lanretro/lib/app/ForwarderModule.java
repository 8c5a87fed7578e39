// Stand-in for the unpublished framework library's class of the same name.
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.stats.Statistics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes each batch from its source and hands it to forward, until the source is exhausted or
 * forward throws InterruptedException.
 */
public abstract class ForwarderModule implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(ForwarderModule.class);

    private final Source<Message> source;
    private volatile int exitCode;

    protected ForwarderModule(Settings settings, Source<Message> source) {
        this.source = source;
    }

    public void init() throws Exception {
    }

    protected Statistics statistics() {
        return Statistics.PROCESS;
    }

    /**
     * Logs the message as an error and records the exit code; the caller then stops itself.
     */
    protected void initiateExit(int code, String format, Object... args) {
        logger.error(String.format(format, args));
        exitCode = code;
    }

    /**
     * Returns the code recorded by initiateExit, 0 when none.
     */
    public int exitCode() {
        return exitCode;
    }

    protected abstract void forward(MessageBatch batch) throws InterruptedException;

    @Override
    public void run() {
        try {
            Message message;
            while ((message = source.take()) != null) {
                forward((MessageBatch) message);
            }
        } catch (InterruptedException ex) {
            logger.info("Forwarding stopped");
        }
    }
}
