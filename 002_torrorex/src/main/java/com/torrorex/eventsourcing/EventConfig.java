/*
 * Plain settings holder for the event messaging setup. It carries RabbitMQ properties, the main
 * and error exchange names, prefixes for dead-letter wait routes and their queues, and a version
 * string. It has no logic: each field is only read and written through its getter and setter, and
 * every field starts as null.
 */
package com.torrorex.eventsourcing;

public class EventConfig {
    private RabbitMqProperties rabbitmq;
    private String exchangeName;
    private String errorExchangeName;
    /**
     * Only prefixes are stored here; this class never joins them to a queue name.
     */
    private String dlxWaitRoutePrefix;
    private String dlxWaitRouteQueuePrefix;
    private String version;
    public RabbitMqProperties getRabbitmq() {
        return rabbitmq;
    }

    public void setRabbitmq(RabbitMqProperties rabbitmq) {
        this.rabbitmq = rabbitmq;
    }

    public String getExchangeName() {
        return exchangeName;
    }

    public void setExchangeName(String exchangeName) {
        this.exchangeName = exchangeName;
    }

    public String getErrorExchangeName() {
        return errorExchangeName;
    }

    public void setErrorExchangeName(String errorExchangeName) {
        this.errorExchangeName = errorExchangeName;
    }

    public String getDlxWaitRoutePrefix() {
        return dlxWaitRoutePrefix;
    }

    public void setDlxWaitRoutePrefix(String dlxWaitRoutePrefix) {
        this.dlxWaitRoutePrefix = dlxWaitRoutePrefix;
    }

    public String getDlxWaitRouteQueuePrefix() {
        return dlxWaitRouteQueuePrefix;
    }

    public void setDlxWaitRouteQueuePrefix(String dlxWaitRouteQueuePrefix) {
        this.dlxWaitRouteQueuePrefix = dlxWaitRouteQueuePrefix;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
