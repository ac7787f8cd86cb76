// Replacement for the unavailable Amazon MWS client library: error of an MWS call.
package com.amazonservices.mws.client;

/**
 * MWS call failure: HTTP status, MWS error code/type and request id as read from the ErrorResponse
 * XML (status -1 when no response was received).
 */
public class MwsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int statusCode;
    private final String errorCode;
    private final String errorType;
    private final String requestId;
    private final String xml;

    public MwsException(int statusCode, String message, String errorCode, String errorType, String requestId, String xml) {
        super(message);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.requestId = requestId;
        this.xml = xml;
    }

    public MwsException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.statusCode = -1;
        this.errorCode = null;
        this.errorType = null;
        this.requestId = null;
        this.xml = null;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getXML() {
        return xml;
    }
}
