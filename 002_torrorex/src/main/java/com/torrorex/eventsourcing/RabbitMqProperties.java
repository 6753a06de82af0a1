package com.torrorex.eventsourcing;

import lombok.Data;

/**
 * RabbitMQ connection settings; equal values share one connection factory.
 */
@Data
public class RabbitMqProperties {
    private String host;
    private int port;
    private String username;
    private String password;
    private String vhost;
}
