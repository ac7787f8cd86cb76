/*
 * Holds one outgoing XML call: an endpoint, an XML body and a trace flag, which cannot change once
 * set, plus optional timeouts that can. A JSONObject body is turned into XML with org.json's
 * XML.toString, while a String body is stored as given. Unset timeouts come back as an empty
 * Optional, so a caller can tell "not set" from any number.
 */
package com.veldeza.marketplace.ebay.xml;

import java.util.Optional;

import org.json.JSONObject;
import org.json.XML;

public class EbayXmlRequest {

    private final String endpoint;
    private final String params;
    private final boolean traceRequestEnabled;
    private Integer connectionTimeout = null;
    private Integer communicationTimeout = null;

    private EbayXmlRequest(String endpoint, String params, boolean traceRequestEnabled) {
        this.endpoint = endpoint;
        this.params = params;
        this.traceRequestEnabled = traceRequestEnabled;
    }

    public Optional<Integer> getCommunicationTimeout() {
        return Optional.ofNullable(communicationTimeout);
    }

    public Optional<Integer> getConnectionTimeout() {
        return Optional.ofNullable(connectionTimeout);
    }

    public void setCommunicationTimeout(Integer communicationTimeout) {
        this.communicationTimeout = communicationTimeout;
    }

    public void setConnectionTimeout(Integer connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Returns a new request with tracing on; the copy starts with both timeouts unset, so set them
     * after this call, not before.
     */
    public EbayXmlRequest withTraceEnabled() {
        return new EbayXmlRequest(endpoint, params, true);
    }


    public EbayXmlRequest(String endpoint, String params) {
        this(endpoint, params, false);
    }


    /**
     * Resolves to the JSONObject constructor below, so the body is converted to XML rather than
     * stored as text.
     */
    public EbayXmlRequest(String endpoint, JSONObject params) {
        this(endpoint, params, false);
    }


    public EbayXmlRequest(String endpoint, JSONObject params, boolean _trace) {
        this.endpoint = endpoint;
        // XML.toString with no tag name writes each JSON key as an element with no wrapping root,
        // e.g. {"a":1} becomes <a>1</a>.
        this.params = XML.toString(params);
        this.traceRequestEnabled = _trace;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getParams() {
        return params;
    }

    public boolean isTraceRequestEnabled() {
        return traceRequestEnabled;
    }

    public static EbayXmlRequest forEndpoint(String endpoint, boolean _trace) {
        // Uses an empty body, for calls that send only the endpoint.
        return new EbayXmlRequest(endpoint, "", _trace);
    }

    public static EbayXmlRequest forEndpoint(String endpoint) {
        return EbayXmlRequest.forEndpoint(endpoint, false);
    }
}
