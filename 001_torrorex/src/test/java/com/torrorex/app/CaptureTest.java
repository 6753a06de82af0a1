/*
 * Runs the application on a real random port and checks the capture channel over a WebSocket. A
 * client that connects to /capture with a token and a system id should receive, for each HTTP
 * call, a captureRequest message and then a captureResponse message, both tagged with that system
 * id. The tests also check that a binary response reaches the HTTP client byte for byte while
 * capture is on, and that a handshake with a wrong token fails.
 */
package com.torrorex.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.torrorex.YvanUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class CaptureTest {

    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate rest;

    @Test
    public void listenerReceivesRequestAndResponse() throws Exception {
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        // Each text payload goes into a blocking queue, so the test thread can wait for messages
        // in arrival order.
        WebSocketSession session = new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession session, TextMessage message) {
                messages.add(message.getPayload());
            }
        }, "ws://localhost:" + port + "/capture?token=secret&system_id=s1").get(10, TimeUnit.SECONDS);
        try {
            assertEquals("8:none", rest.getForObject("/pd?id=7", String.class));
            // Polled in order: the request message is expected before the response message, each
            // within ten seconds.
            JsonNode request = YvanUtil.objectMapper.readTree(messages.poll(10, TimeUnit.SECONDS));
            JsonNode response = YvanUtil.objectMapper.readTree(messages.poll(10, TimeUnit.SECONDS));
            assertEquals("captureRequest", request.get("type").asText());
            assertEquals("/pd", request.get("request").get("uri").asText());
            assertEquals("s1", request.get("system_id").asText());
            assertEquals("captureResponse", response.get("type").asText());
            // The captured content should equal the body the HTTP client received.
            assertEquals("8:none", response.get("response").get("content").asText());
            assertEquals("s1", response.get("system_id").asText());
            // 0xff is not valid UTF-8, so receiving these bytes unchanged shows capture keeps
            // binary bodies intact.
            assertArrayEquals(new byte[]{(byte) 0xff, 0, (byte) 0x80}, rest.getForObject("/bytes", byte[].class));
        } finally {
            // Closed in finally, so the session ends even when an assertion fails.
            session.close();
        }
    }

    @Test
    public void wrongTokenIsRefused() throws Exception {
        try {
            new StandardWebSocketClient().doHandshake(new TextWebSocketHandler(),
                    "ws://localhost:" + port + "/capture?token=wrong&system_id=s1").get(10, TimeUnit.SECONDS);
            // Reached only if the handshake succeeds. A refusal surfaces from the future as
            // ExecutionException, which the catch accepts.
            fail("a wrong token must be refused");
        } catch (ExecutionException expected) {
        }
    }
}
