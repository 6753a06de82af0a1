/*
 * Writes a text body to a servlet response, setting content type, encoding and optional no-cache
 * headers, and gzip-compressing the bytes when asked. isSupportGzip lets a caller set that flag
 * from the request's Accept-Encoding header.
 */
package com.torrorex.platform.mvc;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResponseUtils {

    public static boolean isSupportGzip(HttpServletRequest request) {
        String acceptEncoding = request.getHeader("Accept-Encoding");
        // Case-insensitive substring match, so "GZIP, deflate" counts as support.
        return acceptEncoding != null && acceptEncoding.toLowerCase().contains("gzip");
    }

    public static void writeJSONToResponse(HttpServletResponse response, String encoding, String text,
                                           boolean gzip, boolean noCache, String contentType) throws IOException {
        response.setContentType(contentType);
        response.setCharacterEncoding(encoding);
        if (noCache) {
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Cache-Control", "no-cache, no-store");
            response.setDateHeader("Expires", 0);
        }
        // Encodes with the same name given to setCharacterEncoding, so the bytes match the
        // declared charset. An unknown name throws UnsupportedEncodingException.
        byte[] bytes = text.getBytes(encoding);
        if (gzip) {
            response.setHeader("Content-Encoding", "gzip");
            // No Content-Length is set, since the compressed size is unknown in advance. Closing
            // the gzip stream writes its trailer and also closes the response stream.
            try (OutputStream out = new GZIPOutputStream(response.getOutputStream())) {
                out.write(bytes);
            }
        } else {
            // The length counts bytes, not characters: "é" in UTF-8 adds 2.
            response.setContentLength(bytes.length);
            response.getOutputStream().write(bytes);
        }
    }
}
