package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.amazon_api.sp_api.enums.SpApiSeverityEnum;

import lombok.Getter;
import lombok.Setter;

/**
 * One issue of a feed processing report; messageId points at the feed message it concerns.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiFeedProcessingReportIssue {

    /**
     * An Integer rather than an int, so a missing messageId reads as null rather than 0.
     */
    private Integer messageId;
    private String code;
    private SpApiSeverityEnum severity;
    private String message;
}
