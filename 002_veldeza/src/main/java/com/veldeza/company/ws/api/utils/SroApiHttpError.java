/*
 * Builds an error record for one API request and response, passing the URL, method, status, reason
 * phrase, headers, bodies and protocol to the SrHttpError constructor. Three constructors cover
 * the mixes of the logging wrappers and Spring's content-caching wrappers. Static helpers turn
 * each wrapper's cached data into strings or header maps. Empty bodies become "N/A", and response
 * bodies longer than 4096 characters are cut.
 */
package com.veldeza.company.ws.api.utils;

import com.veldeza.boot.LoggingHttpServletRequestWrapper;
import com.veldeza.boot.LoggingHttpServletResponseWrapper;
import com.veldeza.common.SrHttpError;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.springframework.web.util.ContentCachingResponseWrapper;

public class SroApiHttpError extends SrHttpError {
    private static final Logger logger = LoggerFactory.getLogger(SroApiHttpError.class);

    /**
     * Status and headers come from the logging wrapper's cached copies, not from the live
     * response.
     */
    public SroApiHttpError(LoggingHttpServletRequestWrapper request, LoggingHttpServletResponseWrapper response) {
        super(request.getRequestURL().toString(),
                request.getMethod(),
                response.getCachedStatus(),
                resolveReasonPhrase(response.getCachedStatus()),
                response.getCachedHeaders(),
                extractResponseBody(response),
                request.getProtocol(),
                extractRequestBody(request),
                request.getCachedHeaders()
        );
    }

    public SroApiHttpError(ContentCachingRequestWrapper request, ContentCachingResponseWrapper response) {
        super(request.getRequestURL().toString(),
                request.getMethod(),
                response.getStatus(),
                resolveReasonPhrase(response.getStatus()),
                getHeaders(response),
                extractResponseBody(response),
                request.getProtocol(),
                extractRequestBody(request),
                getHeaders(request)
        );
    }

    /**
     * Request headers here come from the live header enumeration, while the body still comes from
     * the logging wrapper's cache.
     */
    public SroApiHttpError(LoggingHttpServletRequestWrapper request, ContentCachingResponseWrapper response) {
        super(request.getRequestURL().toString(),
                request.getMethod(),
                response.getStatus(),
                resolveReasonPhrase(response.getStatus()),
                getHeaders(response),
                extractResponseBody(response),
                request.getProtocol(),
                extractRequestBody(request),
                getHeaders(request)
        );
    }

    /**
     * Joins the query string, with a marker in front, and the cached body using a newline. For
     * example, query "a=1" and body "{}" give "[query params] a=1\n{}". A blank body is skipped,
     * and "N/A" is returned when neither part is present.
     */
    private static String extractRequestBody(LoggingHttpServletRequestWrapper request) {
        // Return query parameters and body
        List<String> body = new ArrayList<>();
        if (request.getQueryString() != null && !request.getQueryString().isEmpty()) {
            body.add("[query params] " + request.getQueryString());
        }
        String tmp = request.getCachedBodyAsString();
        if(StringUtils.isNotBlank(tmp)) body.add(tmp);
        return body.isEmpty() ? "N/A" : Strings.join(body, '\n');
    }

    private static String extractResponseBody(HttpServletResponse response) {
        try {
            byte[] content = null;

            // Only these two wrapper types expose cached content; any other response leaves
            // content null and yields "N/A".
            if (response instanceof LoggingHttpServletResponseWrapper loggingWrapper) {
                content = loggingWrapper.getCachedBody().toByteArray();
            } else if (response instanceof ContentCachingResponseWrapper cachingWrapper) {
                content = cachingWrapper.getContentAsByteArray();
            }

            if (content == null || content.length == 0) {
                return "N/A";
            }

            String body = new String(content, StandardCharsets.UTF_8);

            // Avoid logging too large payloads
            int maxLogSize = 4096; // 4 KB
            // The limit counts characters of the decoded string, not bytes. For example, a
            // 5000-character body keeps its first 4096 characters and then the truncation marker.
            if (body.length() > maxLogSize) {
                body = body.substring(0, maxLogSize) + "\n...[TRUNCATED: body too large to log completely]";
            }

            return body;

        } catch (Exception e) {
            LoggerFactory.getLogger("ApiRestLoggingFilter")
                    .warn("Errore durante extractResponseBody", e);
            return "N/A";
        }
    }

    private static String resolveReasonPhrase(int statusCode) {
        try {
            // HttpStatus.valueOf throws for codes Spring does not define, so a status such as 599
            // becomes "Unknown".
            return HttpStatus.valueOf(statusCode).getReasonPhrase();
        } catch (Exception e) {
            return "Unknown";
        }
    }

    // --- Request body ---
    private static String extractRequestBody(ContentCachingRequestWrapper request) {
        // The caching wrapper holds only the bytes the application actually read, so a body that
        // was never consumed gives "N/A".
        byte[] content = request.getContentAsByteArray();
        return (content != null && content.length > 0)
                ? new String(content, StandardCharsets.UTF_8)
                : "N/A";
    }

    // --- Response headers ---
    private static Map<String, List<String>> getHeaders(HttpServletResponse response) {
        Map<String, List<String>> headers = new LinkedHashMap<>();
        for (String name : response.getHeaderNames()) {
            // Each header's values are copied into a new list, and the LinkedHashMap keeps header
            // names in the order the response returns them.
            headers.put(name, new ArrayList<>(response.getHeaders(name)));
        }
        return headers;
    }

    // --- Request headers ---
    private static Map<String, List<String>> getHeaders(HttpServletRequest request) {
        Map<String, List<String>> headers = new LinkedHashMap<>();
        Enumeration<String> names = request.getHeaderNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            // Collections.list drains the value enumeration, so a repeated request header keeps
            // all of its values.
            headers.put(name, Collections.list(request.getHeaders(name)));
        }
        return headers;
    }

}
