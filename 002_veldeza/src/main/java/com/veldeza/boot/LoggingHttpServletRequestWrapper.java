/*
 * Wraps a servlet request so that its body bytes are copied into a capped buffer as downstream
 * code reads them, and its headers are copied once when the wrapper is built. Reads through
 * getInputStream and getReader go through one lazily created delegating stream, so both paths fill
 * the same cache. getCachedBodyAsString can only return bytes that have already been read, so it
 * is meant to be called after the request has been handled.
 */
package com.veldeza.boot;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import lombok.Getter;

/**
 * Passes the request through unchanged while keeping its headers and up to the first 4096 body
 * bytes read, for logging.
 */
@Getter
public class LoggingHttpServletRequestWrapper extends HttpServletRequestWrapper {
    private final ByteArrayOutputStream cachedBody = new ByteArrayOutputStream();
    private final Map<String, List<String>> cachedHeaders = new LinkedHashMap<>();
    private static final int MAX_LOG_SIZE = 4096;

    private ServletInputStream inputStream;
    private BufferedReader reader;

    public LoggingHttpServletRequestWrapper(HttpServletRequest request) {
        super(request);
        // Header names keep the order the container enumerates them in, and each name maps to all
        // of its values.
        for (String name : Collections.list(request.getHeaderNames())) {
            cachedHeaders.put(name, Collections.list(request.getHeaders(name)));
        }
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // The delegating stream is created once and reused, so repeated calls share one underlying
        // stream and one cache.
        if (inputStream == null) {
            ServletInputStream originalStream = super.getInputStream();
            inputStream = new ServletInputStream() {
                @Override
                public int read() throws IOException {
                    int b = originalStream.read();
                    if (b != -1 && cachedBody.size() < MAX_LOG_SIZE) {
                        cachedBody.write(b);
                    }
                    return b;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int n = originalStream.read(b, off, len);
                    if (n > 0 && cachedBody.size() < MAX_LOG_SIZE) {
                        // The copy length is capped by the room left: with 4000 bytes cached and
                        // 200 read, only 96 are kept, while all 200 still reach the caller.
                        cachedBody.write(b, off, Math.min(n, MAX_LOG_SIZE - cachedBody.size()));
                    }
                    return n;
                }

                @Override
                public boolean isFinished() {
                    return originalStream.isFinished();
                }

                @Override
                public boolean isReady() {
                    return originalStream.isReady();
                }

                @Override
                public void setReadListener(ReadListener readListener) {
                    originalStream.setReadListener(readListener);
                }
            };
        }
        return inputStream;
    }

    @Override
    public BufferedReader getReader() throws IOException {
        if (reader == null) {
            String encoding = getCharacterEncoding() != null ? getCharacterEncoding() : StandardCharsets.ISO_8859_1.name();
            // Wrapping getInputStream rather than the wrapped request's own reader means text
            // reads are cached too.
            reader = new BufferedReader(new InputStreamReader(getInputStream(), encoding));
        }
        return reader;
    }

    public String getCachedBodyAsString() {
        byte[] data = cachedBody.toByteArray();
        // The bytes are always decoded as UTF-8, whatever the request encoding, and a multi-byte
        // character cut at the cap decodes to a replacement character.
        String body = new String(data, StandardCharsets.UTF_8);
        if (data.length >= MAX_LOG_SIZE) {
            body += "\n...[TRUNCATED: body too large to log completely]";
        }
        return body;
    }
}
