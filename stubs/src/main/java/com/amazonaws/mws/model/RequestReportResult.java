// Replacement for the unavailable Amazon MWS client library (Reports and Feeds API 2009-01-01).
package com.amazonaws.mws.model;

import lombok.Getter;

@Getter
public class RequestReportResult {

    private ReportRequestInfo reportRequestInfo;
}
