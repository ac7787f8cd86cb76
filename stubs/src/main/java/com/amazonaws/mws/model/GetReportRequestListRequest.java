// Replacement for the unavailable Amazon MWS client library (Reports and Feeds API 2009-01-01).
package com.amazonaws.mws.model;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GetReportRequestListRequest extends MerchantRequest {

    private IdList reportRequestIdList;

    @Override
    public String getAction() {
        return "GetReportRequestList";
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        putList(params, "ReportRequestIdList.Id", reportRequestIdList != null ? reportRequestIdList.getId() : null);
    }
}
