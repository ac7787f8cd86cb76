/*
 * Holds the createReport body; both Date fields serialize as UTC strings and null fields are
 * omitted.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of createReport; the data window is written as ISO 8601 in UTC.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class CreateReportRequest {

    private String reportType;
    /**
     * Milliseconds are dropped and the Z is a quoted literal, which is right because timezone
     * forces UTC: an instant at 14:30 in UTC+2 is written 12:30:00Z.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'", timezone = "UTC")
    private Date dataStartTime;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'", timezone = "UTC")
    private Date dataEndTime;
    private List<String> marketplaceIds;
}
