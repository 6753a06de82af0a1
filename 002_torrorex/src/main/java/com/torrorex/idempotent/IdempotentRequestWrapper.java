/*
 * Keeps one argument object as given, null included, and returns that same reference from
 * getRequest().
 */
package com.torrorex.idempotent;

/**
 * The argument marked with IdempotentRequest.
 */
public class IdempotentRequestWrapper {

    private final Object request;

    public IdempotentRequestWrapper(Object request) {
        this.request = request;
    }

    public Object getRequest() {
        return request;
    }
}
