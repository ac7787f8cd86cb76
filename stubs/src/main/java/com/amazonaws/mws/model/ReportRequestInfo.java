// Replacement for the unavailable Amazon MWS client library (Reports and Feeds API 2009-01-01).
package com.amazonaws.mws.model;

import lombok.Getter;

/**
 * Status is _SUBMITTED_, _IN_PROGRESS_, _CANCELLED_, _DONE_ or _DONE_NO_DATA_.
 */
@Getter
public class ReportRequestInfo {

    private String reportRequestId;
    private String reportType;
    private String reportProcessingStatus;
    private String generatedReportId;

    public boolean isSetReportRequestId() {
        return reportRequestId != null;
    }
}
