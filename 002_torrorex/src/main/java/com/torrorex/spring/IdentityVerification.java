/*
 * Static helpers read the current HTTP request from Spring's thread-bound RequestContextHolder.
 * From it they derive the client IP, host, URL, token and site subdomain. Every call looks the
 * request up again. Apart from currentResponse, the helpers therefore need a thread bound to a
 * request.
 */
package com.torrorex.spring;

import com.torrorex.Conv;
import com.torrorex.YvanUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class IdentityVerification {
    /**
     * The same name is used as a header, a request attribute and a cookie name.
     */
    public static final String TOKEN_KEY = "TOKEN";
    public static final String SITE_DOMAIN_KEY = "SITE_DOMAIN";
    public static final String USER_AGENT_ATTR = "USER_AGENT";

    /**
     * Throws IllegalStateException when no request is bound to the thread.
     */
    public static HttpServletRequest currentRequest() {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    /**
     * Returns null instead of throwing when no request is bound.
     */
    public static HttpServletResponse currentResponse() {
        try {
            return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getResponse();
        } catch (Exception e) {
            return null;
        }
    }

    public static String currentSiteDomain() {
        HttpServletRequest request = currentRequest();
        String siteDomain = request.getHeader(SITE_DOMAIN_KEY);
        if (!StringUtils.isEmpty(siteDomain)) {
            return siteDomain;
        }
        siteDomain = Conv.NS(request.getAttribute(SITE_DOMAIN_KEY));
        if (!StringUtils.isEmpty(siteDomain)) {
            return siteDomain;
        }

        //尝试从域名解析
        String hostName = StringUtils.defaultString(IdentityVerification.currentHost());

        // portPos > 0 means a host that starts with a colon is left unchanged.
        int portPos = hostName.indexOf(':');
        if (portPos > 0) {
            hostName = hostName.substring(0, portPos);
        }

        if (YvanUtil.isDomain(hostName)) {
            int pos = hostName.indexOf('.');
            if (pos < 0) {
                return "";
            }
            if (!hostName.substring(pos + 1).contains(".")) {
                return "";
            }

            siteDomain = hostName.substring(0, pos).toLowerCase();
            if ("www".equals(siteDomain)) {
                return "";
            }
            return siteDomain;

        }
        return "";

    }

    //从请求上下文中获取当前请求远程ip
    public static String currentRemoteIp() {
        HttpServletRequest request = currentRequest();
        // The header is returned whole, so a chain of proxies yields its full comma-separated
        // list.
        if (request.getHeader("x-forwarded-for") != null) {
            return request.getHeader("x-forwarded-for");
        }
        return request.getRemoteAddr();
    }

    //从请求上下文中获取当前请求主机名（请求域名+端口）
    public static String currentHost() {
        HttpServletRequest request = currentRequest();
        // The forwarded host is preferred over Host; the result is null if neither is present.
        String host = request.getHeader("X-Forwarded-Host");
        if (!StringUtils.isEmpty(host)) {
            return host;
        }
        return request.getHeader("Host");
    }

    //从请求上下文中获取当前请求URL
    public static String currentUrl() {
        HttpServletRequest request = currentRequest();
        // getRequestURI excludes the query string, so the URL has none.
        return request.getScheme() + "://" + IdentityVerification.currentHost() + request.getRequestURI();
    }

    //从请求上下文中获取当前TOKEN
    public static String currentToken() {
        // The order is header, then attribute, then cookie; empty values count as absent, and null
        // is returned when none is found.
        HttpServletRequest request = currentRequest();
        String token = request.getHeader(TOKEN_KEY);
        if (!StringUtils.isEmpty(token)) {
            return token;
        }
        token = Conv.NS(request.getAttribute(TOKEN_KEY));
        if (!StringUtils.isEmpty(token)) {
            return token;
        }

        token = YvanUtil.getCookieValue(TOKEN_KEY);
        if (!StringUtils.isEmpty(token)) {
            return token;
        }
        return null;
    }

}
