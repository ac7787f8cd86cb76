// Replacement for the unavailable Amazon MWS client library: base of the response classes.
package com.amazonservices.mws.client;

import java.util.List;
import java.util.Map;

/**
 * Keeps the raw XML and the HTTP headers of the response it was read from.
 */
public abstract class MwsResponse {

    private String xml;
    private Map<String, List<String>> headers;

    public String toXML() {
        return xml;
    }

    public void setXML(String xml) {
        this.xml = xml;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }
}
