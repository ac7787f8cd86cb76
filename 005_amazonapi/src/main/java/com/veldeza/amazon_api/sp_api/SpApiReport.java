/*
 * Holds one report record that Jackson reads from JSON. Unknown properties are skipped when
 * reading, and null fields are left out when writing. processingStatus is read through
 * SpApiProcessingStatusEnum, whose fromValue returns null for a status text it does not list, so a
 * new status leaves this field null.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.amazon_api.sp_api.enums.SpApiProcessingStatusEnum;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Report as returned by getReport and getReports; reportDocumentId is set once it is DONE.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiReport {

    private String reportId;
    private String reportType;
    private List<String> marketplaceIds;
    private Date dataStartTime;
    private Date dataEndTime;
    private Date createdTime;
    private SpApiProcessingStatusEnum processingStatus;
    private String reportDocumentId;
}
