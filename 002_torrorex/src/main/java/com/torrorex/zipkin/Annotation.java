/*
 * A timed Zipkin annotation; Lombok generates its accessors, equals and toString.
 */
package com.torrorex.zipkin;

import lombok.Data;

@Data
public class Annotation {
    private Endpoint endpoint;
    /**
     * microseconds
     */
    private Long timestamp;
    private String value;
    private Long duration;
}
