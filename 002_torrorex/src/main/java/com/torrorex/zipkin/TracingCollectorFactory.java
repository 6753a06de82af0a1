package com.torrorex.zipkin;

import lombok.Data;

/**
 * Creates the TracingCollector of a call with this application's name and port.
 */
@Data
public class TracingCollectorFactory {
    private String applicationName;
    private Integer serverPort;

    public TracingCollector create(String traceId, String id, String parentId, TracingCollectorType type) {
        return TracingCollector.create(applicationName, serverPort, traceId, id, parentId, type);
    }
}
