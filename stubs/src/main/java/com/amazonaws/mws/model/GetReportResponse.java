// Replacement for the unavailable Amazon MWS client library (Reports and Feeds API 2009-01-01).
package com.amazonaws.mws.model;

import com.amazonservices.mws.client.MwsResponse;

import java.util.List;
import java.util.Map;

/**
 * The report itself went to the request's output stream; this keeps its MD5 and the headers.
 */
public class GetReportResponse extends MwsResponse {

    private final GetReportResult getReportResult;
    private final ResponseHeaderMetadata responseHeaderMetadata;

    public GetReportResponse(Map<String, List<String>> headers) {
        setHeaders(headers);
        List<String> md5 = headers.get("Content-MD5");
        this.getReportResult = new GetReportResult(md5 != null && !md5.isEmpty() ? md5.get(0) : null);
        this.responseHeaderMetadata = new ResponseHeaderMetadata(headers);
    }

    public boolean isSetGetReportResult() {
        return getReportResult != null;
    }

    public GetReportResult getGetReportResult() {
        return getReportResult;
    }

    public ResponseHeaderMetadata getResponseHeaderMetadata() {
        return responseHeaderMetadata;
    }
}
