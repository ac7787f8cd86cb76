/*
 * Jackson model of the getReports query. Unlike GetOrdersRequest, fields keep their Java names as
 * keys. Null fields are omitted.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Query of getReports; reportTypes and marketplaceIds are comma separated lists.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class GetReportsRequest {

    private String reportTypes;
    private String processingStatuses;
    private String marketplaceIds;
    private Integer pageSize;
    /**
     * Uses the same pattern as GetOrdersRequest: the time in UTC, to whole seconds, with a literal
     * Z.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'", timezone = "UTC")
    private Date createdSince;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'", timezone = "UTC")
    private Date createdUntil;
    private String nextToken;
}
