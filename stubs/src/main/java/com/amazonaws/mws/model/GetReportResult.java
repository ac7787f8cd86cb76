// Replacement for the unavailable Amazon MWS client library (Reports and Feeds API 2009-01-01).
package com.amazonaws.mws.model;

public class GetReportResult {

    private final String MD5Checksum;

    public GetReportResult(String md5Checksum) {
        this.MD5Checksum = md5Checksum;
    }

    public String getMD5Checksum() {
        return MD5Checksum;
    }
}
