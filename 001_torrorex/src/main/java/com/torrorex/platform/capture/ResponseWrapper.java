/*
 * Redirects the handler's output into one in-memory buffer. getOutputStream gives a stream that
 * writes bytes straight into it. getWriter gives a single, lazily made writer that encodes into it
 * with the response's character encoding. flushBuffer pushes pending writer text into the buffer
 * instead of to the client. getResponseData and getResponseBytes call it first, so text written
 * through the writer is included.
 */
package com.torrorex.platform.capture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Buffers what the handler writes, so that nothing reaches the client until the filter writes the
 * captured data itself.
 */
public class ResponseWrapper extends HttpServletResponseWrapper {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private PrintWriter writer;

    public ResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() {
        // Each call returns a new stream object, but all of them append to the same buffer in
        // write order.
        return new ServletOutputStream() {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void write(int b) {
                buffer.write(b);
            }
        };
    }

    @Override
    public PrintWriter getWriter() throws UnsupportedEncodingException {
        if (writer == null) {
            // Made once and reused, so every caller shares its pending text. An unknown encoding
            // name makes OutputStreamWriter throw UnsupportedEncodingException.
            writer = new PrintWriter(new OutputStreamWriter(buffer, getCharacterEncoding()));
        }
        return writer;
    }

    @Override
    public void flushBuffer() {
        if (writer != null) {
            writer.flush();
        }
    }

    public String getResponseData(String charset) throws IOException {
        flushBuffer();
        // Decodes with the charset passed in, which may differ from the encoding the writer used.
        return buffer.toString(charset);
    }

    public byte[] getResponseBytes() {
        flushBuffer();
        return buffer.toByteArray();
    }
}
