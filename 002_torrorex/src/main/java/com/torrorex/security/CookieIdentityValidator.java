/*
 * Declares a public class with no declared fields or methods.
 */
package com.torrorex.security;

public class CookieIdentityValidator {
}
