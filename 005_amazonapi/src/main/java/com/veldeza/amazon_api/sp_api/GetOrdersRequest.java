/*
 * Jackson model of the getOrders query. Each field is mapped to its capitalized parameter name,
 * and null fields are omitted, so only the filters that were set are sent.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Query of getOrders; marketplaceIds and orderStatuses are comma separated lists, dates are sent
 * as ISO 8601 in UTC.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class GetOrdersRequest {

    @JsonProperty("MarketplaceIds")
    private String marketplaceIds;
    /**
     * The pattern writes the Date in UTC to whole seconds, followed by a literal Z. Milliseconds
     * are dropped, so 12:00:00.750 UTC is written as 12:00:00Z.
     */
    @JsonProperty("CreatedAfter")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'", timezone = "UTC")
    private Date createdAfter;
    @JsonProperty("CreatedBefore")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'", timezone = "UTC")
    private Date createdBefore;
    /**
     * The LastUpdated pair uses the same pattern and zone as the Created pair.
     */
    @JsonProperty("LastUpdatedAfter")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'", timezone = "UTC")
    private Date lastUpdatedAfter;
    @JsonProperty("LastUpdatedBefore")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'", timezone = "UTC")
    private Date lastUpdatedBefore;
    @JsonProperty("OrderStatuses")
    private String orderStatuses;
    /**
     * Boxed, so null leaves the parameter out.
     */
    @JsonProperty("MaxResultsPerPage")
    private Integer maxResultsPerPage;
    /**
     * Null for the first request; set it to get the following page.
     */
    @JsonProperty("NextToken")
    private String nextToken;
}
