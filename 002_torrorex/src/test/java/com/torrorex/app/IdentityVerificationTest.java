/*
 * Checks the static helpers of IdentityVerification, which read the request bound to the current
 * thread through RequestContextHolder. Each test binds a mock request with a chosen Host. It then
 * adds headers, attributes or cookies to see which source each helper prefers.
 */
package com.torrorex.app;

import com.torrorex.spring.IdentityVerification;

import javax.servlet.http.Cookie;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class IdentityVerificationTest {

    @After
    public void unbind() {
        // Clears the request bound to the thread so that it cannot leak into later tests.
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    public void siteDomainFromHeaderAttributeOrHost() {
        // A site-domain header or request attribute wins over the Host.
        bind("shop.example.com:8080").addHeader(IdentityVerification.SITE_DOMAIN_KEY, "header");
        assertEquals("header", IdentityVerification.currentSiteDomain());
        bind("shop.example.com:8080").setAttribute(IdentityVerification.SITE_DOMAIN_KEY, "attr");
        assertEquals("attr", IdentityVerification.currentSiteDomain());
        // Otherwise the first label of the Host is taken, lowercased and without the port:
        // Shop.example.com:8080 gives shop.
        bind("Shop.example.com:8080");
        assertEquals("shop", IdentityVerification.currentSiteDomain());
        // A www host, a bare two-label domain and an IP address all yield the empty string.
        bind("www.example.com");
        assertEquals("", IdentityVerification.currentSiteDomain());
        bind("example.com");
        assertEquals("", IdentityVerification.currentSiteDomain());
        bind("127.0.0.1:8080");
        assertEquals("", IdentityVerification.currentSiteDomain());
    }

    @Test
    public void remoteIpHostAndUrl() {
        MockHttpServletRequest request = bind("shop.example.com");
        request.setRemoteAddr("127.0.0.2");
        request.setRequestURI("/orders");
        assertEquals("127.0.0.2", IdentityVerification.currentRemoteIp());
        // The URL is http plus the Host plus the request URI.
        assertEquals("http://shop.example.com/orders", IdentityVerification.currentUrl());
        // x-forwarded-for is returned whole, comma included, instead of the remote address, and
        // X-Forwarded-Host replaces the Host.
        request.addHeader("x-forwarded-for", "127.0.0.3, 127.0.0.4");
        request.addHeader("X-Forwarded-Host", "proxy.example.com");
        assertEquals("127.0.0.3, 127.0.0.4", IdentityVerification.currentRemoteIp());
        assertEquals("proxy.example.com", IdentityVerification.currentHost());
    }

    @Test
    public void tokenFromHeaderAttributeOrCookie() {
        MockHttpServletRequest request = bind("shop.example.com");
        // With no token anywhere, the result is null. Then cookie, attribute and header are added
        // in turn, and each one overrides the earlier ones, so the header ranks highest.
        assertNull(IdentityVerification.currentToken());
        request.setCookies(new Cookie(IdentityVerification.TOKEN_KEY, "cookie"));
        assertEquals("cookie", IdentityVerification.currentToken());
        request.setAttribute(IdentityVerification.TOKEN_KEY, "attr");
        assertEquals("attr", IdentityVerification.currentToken());
        request.addHeader(IdentityVerification.TOKEN_KEY, "header");
        assertEquals("header", IdentityVerification.currentToken());
    }

    private MockHttpServletRequest bind(String host) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("Host", host);
        // The static helpers read the request bound here to the thread.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        return request;
    }
}
