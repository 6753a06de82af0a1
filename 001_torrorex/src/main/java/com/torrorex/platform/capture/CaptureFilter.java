/*
 * Servlet filter that acts only while at least one WebSocket listener is connected. For each
 * request that is not ignored, it sends a snapshot of the request to listeners, runs the chain
 * against wrappers that buffer the response, then copies the buffered bytes to the real client and
 * sends a response message. The two messages carry the same id so listeners can pair them, and
 * start, cost and now give timing. With no listener, or when the URI matches an ignore pattern,
 * the request passes through untouched and unwrapped.
 */
package com.torrorex.platform.capture;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.torrorex.JsonWapper;
import com.torrorex.LicUtils;
import com.torrorex.MapBuilder;
import com.torrorex.YvanUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

public class CaptureFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(CaptureFilter.class);
    private static final PathMatcher MATCHER = new AntPathMatcher();

    private final CaptureProperties captureProperties;
    private final CaptureWebSocketHandler handler;

    public CaptureFilter(CaptureProperties captureProperties, CaptureWebSocketHandler handler) {
        this.captureProperties = captureProperties;
        this.handler = handler;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        try {
            LicUtils.printBanner(log, "Capture", MapBuilder.newLinkedHashMap()
                    .put("wsAddress", captureProperties.getWsAddress())
                    .put("ignore", captureProperties.getIgnore())
                    .put("filterPattern", captureProperties.getFilterPattern())
                    .put("postJsonTemplate", captureProperties.getPostJsonTemplate())
                    .put("postFormTemplate", captureProperties.getPostFormTemplate())
                    .put("getMethodTemplate", captureProperties.getGetMethodTemplate())
                    .getMap());
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        // The listener check comes first so that, with nobody watching, requests pay no wrapping
        // or serialisation cost.
        if (handler.getListenerSize() <= 0) {
            chain.doFilter(request, response);
            return;
        }

        if (captureProperties.getIgnore() != null && captureProperties.getIgnore().length > 0) {
            for (String path : captureProperties.getIgnore()) {
                // getRequestURI includes the context path and excludes the query string, so
                // patterns must be written against that form.
                if (MATCHER.match(path, httpRequest.getRequestURI())) {
                    chain.doFilter(request, response);
                    return;
                }
            }
        }

        // Downstream code receives these wrappers instead of the originals, so the body read below
        // and the output inspected after the chain both come from them.
        RequestWrapper requestWrapper = new RequestWrapper(httpRequest);

        ResponseWrapper responseWrapper = new ResponseWrapper(httpResponse);
        responseWrapper.setCharacterEncoding("UTF-8");

        JsonWapper jw = new JsonWapper();
        // This id links the request message to the response message sent after the chain.
        String id = YvanUtil.createUUID();
        String uuid1 = UUID.randomUUID().toString();
        String uuid2 = UUID.randomUUID().toString();
        String uuid3 = UUID.randomUUID().toString();
        long startTime = System.currentTimeMillis();
        jw.set("type", "captureRequest");
        jw.set("id", id);
        jw.set("uuid1", uuid1);
        jw.set("uuid2", uuid2);
        jw.set("uuid3", uuid3);
        jw.set("start", startTime);
        jw.set("request", "method", requestWrapper.getMethod());
        String uri = requestWrapper.getRequestURI();
        String url = requestWrapper.getRequestURL().toString();
        String server = url.substring(0, url.length() - uri.length());
        String queryString = requestWrapper.getQueryString();
        if (Strings.isNullOrEmpty(queryString)) {
            jw.set("request", "fullUrl", url);
        } else {
            jw.set("request", "fullUrl", url + "?" + queryString);
        }
        jw.set("request", "uri", uri);
        jw.set("request", "url", url);
        jw.set("request", "server", server);
        jw.set("request", "queryString", queryString);

        List<Map<String, Object>> requestHeaderList = new ArrayList<>();
        for (Enumeration<String> headerNames = httpRequest.getHeaderNames(); headerNames.hasMoreElements(); ) {
            String key = headerNames.nextElement();
            // Cookie headers are skipped because cookies are reported separately below. The prefix
            // test is case-sensitive.
            if (key.startsWith("cookie")) {
                continue;
            }
            Map<String, Object> item = Maps.newHashMap();
            requestHeaderList.add(item);
            item.put("key", key);
            // getHeader returns only the first value of a repeated header.
            item.put("value", httpRequest.getHeader(key));
        }
        jw.set("request", "headers", requestHeaderList);

        List<Map<String, Object>> cookieList = new ArrayList<>();
        Cookie[] cookies = httpRequest.getCookies();
        // getCookies returns null when the request carries no cookies, which leaves an empty list.
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                Map<String, Object> item = Maps.newHashMap();
                cookieList.add(item);
                item.put("name", cookie.getName());
                item.put("value", cookie.getValue());
                item.put("version", cookie.getVersion());
                item.put("comment", cookie.getComment());
                item.put("domain", cookie.getDomain());
                item.put("maxAge", cookie.getMaxAge());
                item.put("path", cookie.getPath());
                item.put("secure", cookie.getSecure());
                item.put("httpOnly", cookie.isHttpOnly());
            }
        }
        jw.set("request", "cookies", cookieList);

        jw.set("request", "params", httpRequest.getParameterMap());
        jw.set("request", "contentType", httpRequest.getContentType());
        jw.set("request", "contentLength", httpRequest.getContentLength());

        jw.set("request", "content", requestWrapper.getBodyString());

        // The request message is sent before the chain runs. If the chain throws, no matching
        // response message follows.
        handler.sendContent(jw.getInnerMap());


        chain.doFilter(requestWrapper, responseWrapper);

        long now = System.currentTimeMillis();
        // For example, start 1000 and now 1250 give a cost of 250 ms.
        long cost = now - startTime;
        JsonWapper resJw = new JsonWapper();
        resJw.set("type", "captureResponse");
        resJw.set("id", id);
        resJw.set("start", startTime);
        resJw.set("cost", cost);
        resJw.set("now", now);

        // The response is decoded as UTF-8, matching the encoding set on the wrapper above.
        String responseData = responseWrapper.getResponseData("UTF-8");
        byte[] responseBytes = responseWrapper.getResponseBytes();

        resJw.set("response", "contentType", responseWrapper.getContentType());
        resJw.set("response", "contentLength", responseBytes.length);
        resJw.set("response", "content", responseData);

        // The output was buffered in the wrapper, so this write is what actually delivers the body
        // to the client. It happens before the response message is sent to listeners.
        httpResponse.getOutputStream().write(responseBytes);

        List<Map<String, Object>> responseHeaders = new ArrayList<>();
        for (String header : responseWrapper.getHeaderNames()) {
            Map<String, Object> item = Maps.newHashMap();
            responseHeaders.add(item);
            item.put("key", header);
            // Only the first value of each response header is reported.
            item.put("value", responseWrapper.getHeader(header));
        }
        resJw.set("response", "headers", responseHeaders);

        resJw.set("response", "status", responseWrapper.getStatus());

        handler.sendContent(resJw.getInnerMap());
    }
}
