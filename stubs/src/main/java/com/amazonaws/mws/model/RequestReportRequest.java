// Replacement for the unavailable Amazon MWS client library (Reports and Feeds API 2009-01-01).
package com.amazonaws.mws.model;

import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import lombok.Setter;

@Setter
public class RequestReportRequest extends MerchantRequest {

    /**
     * Unlike the library's request, ReportOptions cannot be set or sent.
     */
    private String reportType;
    private XMLGregorianCalendar startDate;
    private XMLGregorianCalendar endDate;
    private IdList marketplaceIdList;

    @Override
    public String getAction() {
        return "RequestReport";
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        put(params, "ReportType", reportType);
        put(params, "StartDate", startDate);
        put(params, "EndDate", endDate);
        putList(params, "MarketplaceIdList.Id", marketplaceIdList != null ? marketplaceIdList.getId() : null);
    }
}
