// Replacement for the unavailable Amazon MWS client library (Reports and Feeds API 2009-01-01).
package com.amazonaws.mws.model;

import java.io.OutputStream;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The report is written to reportOutputStream.
 */
@Getter
@Setter
public class GetReportRequest extends MerchantRequest {

    private String reportId;
    private OutputStream reportOutputStream;

    @Override
    public String getAction() {
        return "GetReport";
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        put(params, "ReportId", reportId);
    }
}
