/*
 * Reads the whole request body into a byte array when the wrapper is built. It then serves that
 * array afresh on every getInputStream or getReader call, and as text from getBodyString. All
 * three use the same bytes, decoded with the request's declared character encoding, or UTF-8 when
 * none is set.
 */
package com.torrorex.platform.capture;

import com.google.common.io.ByteStreams;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Reads and keeps the request body, so that it can be captured and still be read by the handler.
 */
public class RequestWrapper extends HttpServletRequestWrapper {

    private final byte[] body;

    public RequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // The constructor consumes the original stream, so the wrapper has to be built before
        // anything else reads the body. The whole body is then held in memory.
        this.body = ByteStreams.toByteArray(request.getInputStream());
    }

    public String getBodyString() {
        return new String(body, charset());
    }

    @Override
    public ServletInputStream getInputStream() {
        // Each call makes a new stream over the same bytes and starts at the first byte, so the
        // body can be read more than once.
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                // The bytes are already in memory, so reads never block. Registering an
                // asynchronous listener is refused instead.
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                throw new UnsupportedOperationException();
            }

            @Override
            public int read() {
                return in.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        return new BufferedReader(new InputStreamReader(getInputStream(), charset()));
    }

    private Charset charset() {
        String encoding = getCharacterEncoding();
        return encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    }
}
