// Replacement for the unavailable Amazon MWS client library (Reports and Feeds API 2009-01-01).
package com.amazonaws.mws.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import lombok.Getter;

@Getter
public class GetReportRequestListResult {

    private String nextToken;
    private Boolean hasNext;
    @XmlElement(name = "ReportRequestInfo")
    private List<ReportRequestInfo> reportRequestInfoList;

    public boolean isSetReportRequestInfoList() {
        return reportRequestInfoList != null;
    }
}
