/*
 * Jackson model of the getInventorySummaries query parameters. Each field is a boxed type or a
 * String, so an unset parameter stays null and is left out when serialized.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

/**
 * Query of getInventorySummaries; sellerSkus and marketplaceIds are comma separated lists.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class GetInventorySummariesRequest {

    private Boolean details;
    private String granularityType;
    private String granularityId;
    private String sellerSkus;
    private String marketplaceIds;
    /**
     * Null for the first page; set it to continue paging.
     */
    private String nextToken;
}
