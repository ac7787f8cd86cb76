// Replacement for the unavailable Amazon MWS client library (Reports and Feeds API 2009-01-01).
package com.amazonaws.mws.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import lombok.Getter;

@Getter
public class GetReportListResult {

    private String nextToken;
    private Boolean hasNext;
    @XmlElement(name = "ReportInfo")
    private List<ReportInfo> reportInfoList;

    public boolean isSetReportInfoList() {
        return reportInfoList != null;
    }
}
