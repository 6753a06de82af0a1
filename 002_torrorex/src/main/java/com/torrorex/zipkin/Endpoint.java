/*
 * The host of a span: IPv4, port and service name, using Lombok accessors.
 */
package com.torrorex.zipkin;

import lombok.Data;

@Data
public class Endpoint {
    private String ipv4;
    private Integer port;
    private String serviceName;
}
