// Replacement for the unavailable Amazon MWS client library (Reports and Feeds API 2009-01-01).
package com.amazonaws.mws.model;

import java.util.List;
import java.util.Map;

/**
 * HTTP headers of a response, e.g. Content-Type of a downloaded report.
 */
public class ResponseHeaderMetadata {

    private final Map<String, List<String>> headers;

    public ResponseHeaderMetadata(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}
