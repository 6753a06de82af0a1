/*
 * Mutable holder for a retry count and a message version; until set, these stay 0 and null.
 */
package com.torrorex.eventsourcing;

public class EventHead {

    private int retryCount;

    private String messageVersion;

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getMessageVersion() {
        return messageVersion;
    }

    public void setMessageVersion(String messageVersion) {
        this.messageVersion = messageVersion;
    }
}
