package com.torrorex.eventsourcing;

/**
 * The delays, in milliseconds, before each retry of a message.
 */
public class RetryStrategy {

    public static final RetryStrategy DEFAULT = new RetryStrategy(1000L, 5000L, 30000L, 60000L, 300000L);

    private final long[] delays;

    public RetryStrategy(long... delays) {
        this.delays = delays;
    }

    /**
     * The delay before retry number retryCount (from 1), -1 once the retries are over.
     */
    public long getTtl(int retryCount) {
        if (retryCount < 1 || retryCount > delays.length) {
            return -1;
        }
        return delays[retryCount - 1];
    }
}
