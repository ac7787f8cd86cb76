package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Processing report of a JSON listings feed: the issues found, one per message and problem.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiFeedProcessingReport {

    /**
     * Null when the key is absent, so check it before iterating.
     */
    private List<SpApiFeedProcessingReportIssue> issues;
}
