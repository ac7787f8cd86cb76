// Replacement for the unavailable Amazon MWS client library (Reports and Feeds API 2009-01-01).
package com.amazonaws.mws.model;

import javax.xml.datatype.XMLGregorianCalendar;

import lombok.Getter;

@Getter
public class ReportInfo {

    private String reportId;
    private String reportType;
    private String reportRequestId;
    private XMLGregorianCalendar availableDate;
    private Boolean acknowledged;
}
