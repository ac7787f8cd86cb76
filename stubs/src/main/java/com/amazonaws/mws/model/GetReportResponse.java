// Replacement for the unavailable Amazon MWS client library (Reports and Feeds API 2009-01-01).
package com.amazonaws.mws.model;

import com.amazonservices.mws.client.MwsResponse;

import java.util.List;
import java.util.Map;

/**
 * The report itself went to the request's output stream; this keeps the headers and whether the
 * download carried content.
 */
public class GetReportResponse extends MwsResponse {

    private final boolean getReportResult;
    private final ResponseHeaderMetadata responseHeaderMetadata;

    public GetReportResponse(Map<String, List<String>> headers, boolean content) {
        setHeaders(headers);
        this.getReportResult = content;
        this.responseHeaderMetadata = new ResponseHeaderMetadata(headers);
    }

    public boolean isSetGetReportResult() {
        return getReportResult;
    }

    public ResponseHeaderMetadata getResponseHeaderMetadata() {
        return responseHeaderMetadata;
    }
}
