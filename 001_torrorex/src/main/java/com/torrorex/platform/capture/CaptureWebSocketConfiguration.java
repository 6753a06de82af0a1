/*
 * Registers the shared capture handler at the configured WebSocket path, accepts any origin, and
 * places an interceptor in front of the handshake. The interceptor parses the query string into
 * session attributes, which the handler later reads for system_id. A client is admitted only when
 * its token parameter equals the configured token. With no token configured, every connection is
 * refused.
 */
package com.torrorex.platform.capture;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Map;

import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.server.support.HttpSessionHandshakeInterceptor;

public class CaptureWebSocketConfiguration implements WebSocketConfigurer {


    private final CaptureWebSocketHandler webSocketHandler;
    private final CaptureProperties captureProperties;

    public CaptureWebSocketConfiguration(CaptureWebSocketHandler webSocketHandler, CaptureProperties captureProperties) {
        this.webSocketHandler = webSocketHandler;
        this.captureProperties = captureProperties;
    }

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        registry.addHandler(webSocketHandler, captureProperties.getWsAddress())
                .addInterceptors(new HandshakeInterceptor())
                .setAllowedOrigins("*");
    }

    class HandshakeInterceptor extends HttpSessionHandshakeInterceptor {

        @Override
        public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler,
                                       Map<String, Object> attributes) throws Exception {

            // Copy query parameters into the session attributes
            String query = request.getURI().getQuery();
            // Empty pieces are dropped, so "a=1&&b" yields ["a=1", "b"]. A null query becomes
            // empty and adds nothing.
            List<String> kv = Splitter.on("&").omitEmptyStrings().splitToList(Strings.nullToEmpty(query));
            for (String item : kv) {
                List<String> eq = Splitter.on("=").omitEmptyStrings().splitToList(item);
                // A bare key such as "b", or "a=" whose empty value is omitted, is stored with "".
                // With several "=", only the first two parts count, so "a=b=c" stores b.
                if (eq.size() == 1) {
                    attributes.put(eq.get(0), "");
                } else {
                    attributes.put(eq.get(0), eq.get(1));
                }
            }
            String token = captureProperties.getToken();
            if (Strings.isNullOrEmpty(token)) {
                return false;
            }
            // Values are not URL-decoded, so the token must match the raw query text exactly.
            if (!attributes.containsKey("token") || !attributes.get("token").equals(token)) {
                return false;
            }

            // The superclass then copies HTTP session attributes into the same map before the
            // handshake proceeds.
            return super.beforeHandshake(request, response, wsHandler, attributes);
        }
    }
}
