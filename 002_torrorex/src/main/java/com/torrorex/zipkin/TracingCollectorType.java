package com.torrorex.zipkin;

/**
 * Where a traced call is seen; getName() is the Zipkin annotation value.
 */
public enum TracingCollectorType {
    CLIENT_SEND("cs"),
    SERVER_RECEIVE("sr");

    private final String name;

    TracingCollectorType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
