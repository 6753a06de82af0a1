/*
 * Tracks connected capture clients in a static map keyed by session id and broadcasts filter
 * messages to them as JSON text. The map size is the listener count the filter checks before
 * capturing. Capture therefore starts with the first connection and stops when the last one
 * closes.
 */
package com.torrorex.platform.capture;

import com.torrorex.Conv;
import com.torrorex.YvanUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

public class CaptureWebSocketHandler extends TextWebSocketHandler {
    private static final Logger log = LoggerFactory.getLogger(CaptureWebSocketHandler.class);

    /**
     * 客户端session集合
     */
    public static ConcurrentHashMap<String, WebSocketSession> clientSessionMap = new ConcurrentHashMap<>();

    // Sends the captured content to every connected client
    @SneakyThrows
    public void sendContent(Map content) {
        for (Map.Entry<String, WebSocketSession> entry : clientSessionMap.entrySet()) {
            // The same map is updated before each send, so every client receives the system_id
            // taken from its own handshake attributes.
            content.put("system_id", Conv.asString(entry.getValue().getAttributes().get("system_id")));
            // Sends go out one client at a time. SneakyThrows rethrows an IOException unchecked,
            // which ends the loop and propagates into the filter.
            entry.getValue().sendMessage(new TextMessage(YvanUtil.toJson(content)));
        }
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession socketRaw) throws Exception {
        log.info("connected");
        if (!clientSessionMap.containsKey(socketRaw.getId())) {
            clientSessionMap.put(socketRaw.getId(), socketRaw);
        }
        super.afterConnectionEstablished(socketRaw);
    }

    @Override
    public void afterConnectionClosed(WebSocketSession socketRaw, CloseStatus status) throws Exception {
        log.info("closed");
        // Removing the session lowers the listener count, and the filter stops capturing when it
        // reaches zero.
        clientSessionMap.remove(socketRaw.getId());
        super.afterConnectionClosed(socketRaw, status);
    }

    public int getListenerSize() {
        return clientSessionMap.size();
    }

}
