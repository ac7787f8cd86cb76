/*
 * Holds the catalog search query; it has no naming strategy, so JSON keys match the camel case
 * field names, and null fields are omitted.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.amazon_api.sp_api.enums.SpApiIdentifiersTypeEnum;
import com.veldeza.amazon_api.sp_api.enums.SpApiIncludeDataEnum;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Query of searchCatalogItems; marketplaceIds and identifiers are comma separated lists.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class CatalogItemsRequest {

    private String marketplaceIds;
    private String identifiers;
    private SpApiIdentifiersTypeEnum identifiersType;
    /**
     * Only null leaves includedData out; an empty list is still written, as [].
     */
    private List<SpApiIncludeDataEnum> includedData;
    private Integer pageSize;
    private String pageToken;
    private String sellerId;
}
