/*
 * Holds the createFeed body; fields serialize under their camel case names and null ones are
 * dropped.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of createFeed, pointing at an uploaded feed document.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class CreateFeedRequest {

    private String feedType;
    /**
     * Unlike CatalogItemsRequest, marketplace ids here are a list, written as a JSON array.
     */
    private List<String> marketplaceIds;
    private String inputFeedDocumentId;
}
