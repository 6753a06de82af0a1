/*
 * Unchecked, so callers need not declare it; both constructors just delegate to RuntimeException.
 */
package com.torrorex.es.exception;

/**
 * 执行es过于频繁异常
 */
public class EsExecRateLimiterException extends RuntimeException {

    public EsExecRateLimiterException() {
        super();
    }

    public EsExecRateLimiterException(String msg) {
        super(msg);
    }
}
