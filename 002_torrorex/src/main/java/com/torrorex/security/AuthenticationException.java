/*
 * A checked exception that carries only a message; callers must catch or declare it.
 */
package com.torrorex.security;

/**
 * 身份认证失败
 */
public class AuthenticationException extends Exception {

    public AuthenticationException(String message) {
        super(message);
    }
}
