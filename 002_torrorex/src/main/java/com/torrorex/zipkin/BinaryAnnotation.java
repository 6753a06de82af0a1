/*
 * A Zipkin key-value annotation with endpoint and duration, using Lombok accessors.
 */
package com.torrorex.zipkin;

import lombok.Data;

@Data
public class BinaryAnnotation {
    private Endpoint endpoint;
    private String key;
    private String value;
    private Long duration;
}
