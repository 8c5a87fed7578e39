// Stand-in for the unpublished framework library's class of the same name.
package com.lanretro.lib.retry;

import com.lanretro.lib.flex.FlexMap;

/**
 * Gives backoffs whose pauses start at retry_pause and double up to retry_max_pause.
 */
public class RetryHelper {

    private final long pause;
    private final long maxPause;

    private RetryHelper(long pause, long maxPause) {
        this.pause = pause;
        this.maxPause = maxPause;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Backoff newBackoff() {
        return new Backoff();
    }

    public static class Builder {
        private long pause = 1000;
        private long maxPause = 60000;

        /**
         * Reads retry_pause and retry_max_pause, both in milliseconds.
         */
        public Builder standardSettings(FlexMap settings) {
            pause = settings.getPositiveInteger("retry_pause", 1000);
            maxPause = settings.getPositiveInteger("retry_max_pause", 60000);
            return this;
        }

        public RetryHelper build() {
            return new RetryHelper(pause, maxPause);
        }
    }

    /**
     * The pauses of one run of retries.
     */
    public class Backoff {
        private long next = Math.min(pause, maxPause);

        public long nextPauseMillis() {
            long result = next;
            next = Math.min(next * 2, maxPause);
            return result;
        }
    }
}
