/*
 * Wraps a servlet response to record what is sent, for logging, while everything still passes
 * through to the wrapped response. It records the status from setStatus, sendError and
 * sendRedirect, the headers from addHeader and setHeader, and at most the first 4096 bytes of the
 * body. getOutputStream returns a tee over the real stream when no stream has been set, and
 * getWriter puts a PrintWriter over that tee in the response's character encoding.
 * getCachedBodyAsString flushes the writer first so that buffered characters reach the cache, then
 * decodes the captured bytes.
 */
package com.veldeza.boot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import lombok.Getter;
import lombok.Setter;

@Getter
public class LoggingHttpServletResponseWrapper extends HttpServletResponseWrapper {
    /**
     * Holds at most MAX_LOG_SIZE bytes; bytes past that limit go only to the real stream.
     */
    private final ByteArrayOutputStream cachedBody = new ByteArrayOutputStream();
    /**
     * Insertion-ordered. addHeader appends to a header's list while setHeader replaces it. Only
     * names passed to those two methods appear here, because the other header setters are not
     * overridden.
     */
    private final Map<String, List<String>> cachedHeaders = new LinkedHashMap<>();
    @Setter
    private int cachedStatus = HttpServletResponse.SC_OK;
    private static final int MAX_LOG_SIZE = 4096;

    @Setter
    private ServletOutputStream outputStream;
    @Setter
    private PrintWriter writer;

    public LoggingHttpServletResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public void setStatus(int sc) {
        super.setStatus(sc);
        this.cachedStatus = sc;
    }

    @Override
    public void sendError(int sc) throws IOException {
    	this.cachedStatus = sc;
    	super.sendError(sc);
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
    	this.cachedStatus = sc;
    	super.sendError(sc, msg);
    }

    @Override
    public void sendRedirect(String location) throws IOException {
    	// Records 302 Found as the status that sendRedirect produces.
    	this.cachedStatus = HttpServletResponse.SC_FOUND;
        super.sendRedirect(location);
    }

    @Override
    public void addHeader(String name, String value) {
        super.addHeader(name, value);
        cachedHeaders.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    @Override
    public void setHeader(String name, String value) {
        super.setHeader(name, value);
        cachedHeaders.put(name, new ArrayList<>(Collections.singletonList(value)));
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // A stream injected through the setter is returned as it is, and nothing is captured from
        // it.
        if (outputStream == null) {
            ServletOutputStream originalStream = super.getOutputStream();
            return new ServletOutputStream() {
                @Override
                public void write(int b) throws IOException {
                    // Append only if below safe size
                    if (cachedBody.size() < MAX_LOG_SIZE) {
                        cachedBody.write(b);
                    }
                    originalStream.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    if (cachedBody.size() < MAX_LOG_SIZE) {
                        // Copies just enough to reach the cap. For example, with 4000 bytes cached
                        // and len 200, copyLen is 96, leaving the cache at exactly 4096.
                        int copyLen = Math.min(len, MAX_LOG_SIZE - cachedBody.size());
                        cachedBody.write(b, off, copyLen);
                    }
                    originalStream.write(b, off, len);
                }

                @Override
                public void flush() throws IOException {
                    originalStream.flush();
                }

                @Override
                public void close() throws IOException {
                    originalStream.close();
                }

                @Override
                public boolean isReady() {
                    return originalStream.isReady();
                }

                @Override
                public void setWriteListener(WriteListener writeListener) {
                    originalStream.setWriteListener(writeListener);
                }
            };
        }
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            // Created once and reused, with autoflush on. Its encoding follows
            // getCharacterEncoding, so text is captured as encoded bytes.
            writer = new PrintWriter(
                    new OutputStreamWriter(getOutputStream(), getCharacterEncoding()),
                    true
            );
        }
        return writer;
    }

    @Override
    public void flushBuffer() throws IOException {
        // The OutputStreamWriter under the PrintWriter buffers characters, so it must be flushed
        // before the container flushes, or the buffered text would be missing.
        if (writer != null) {
            writer.flush();
        }
        super.flushBuffer();
    }

    public String getCachedBodyAsString() {
        if (writer != null) {
            writer.flush();
        }
        byte[] data = cachedBody.toByteArray();
        // Decodes as UTF-8 whatever the response encoding was; the cut at 4096 bytes can fall
        // inside a multi-byte character.
        String body = new String(data, StandardCharsets.UTF_8);
        // The marker is added whenever the cache has reached the cap. For example, a 10000-byte
        // body yields its first 4096 bytes plus the marker.
        if (data.length >= MAX_LOG_SIZE) {
            body += "\n...[TRUNCATED: body too large to log completely]";
        }
        return body;
    }
}
