// Replacement for the unavailable Amazon MWS client library (Reports and Feeds API 2009-01-01).
package com.amazonaws.mws.model;

import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GetReportListRequest extends MerchantRequest {

    /**
     * Unlike the library's request, no Acknowledged filter can be set or sent.
     */
    private TypeList reportTypeList;
    private Integer maxCount;
    private XMLGregorianCalendar availableFromDate;
    private XMLGregorianCalendar availableToDate;
    private IdList reportRequestIdList;

    @Override
    public String getAction() {
        return "GetReportList";
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        putList(params, "ReportTypeList.Type", reportTypeList != null ? reportTypeList.getType() : null);
        put(params, "MaxCount", maxCount);
        put(params, "AvailableFromDate", availableFromDate);
        put(params, "AvailableToDate", availableToDate);
        putList(params, "ReportRequestIdList.Id", reportRequestIdList != null ? reportRequestIdList.getId() : null);
    }
}
