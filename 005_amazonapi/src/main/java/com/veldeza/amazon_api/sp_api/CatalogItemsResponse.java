/*
 * Jackson model of one page of catalog item results: a result count, a pagination block and the
 * item list. It has no errors field, so error entries in a reply are dropped by ignoreUnknown.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CatalogItemsResponse 
{
    /**
     * Declared as Integer, so a missing count stays null rather than 0. Unboxing it without a null
     * check throws.
     */
    private Integer numberOfResults;
    /**
     * Stays null when the reply carries no pagination block.
     */
    private SpApiPagination pagination;
    private List<SpApiCatalogItem> items;

    public Integer getNumberOfResults() {
        return numberOfResults;
    }
    public void setNumberOfResults(Integer numberOfResults) {
        this.numberOfResults = numberOfResults;
    }
    public SpApiPagination getPagination() {
        return pagination;
    }
    public void setPagination(SpApiPagination pagination) {
        this.pagination = pagination;
    }
    public List<SpApiCatalogItem> getItems() {
        return items;
    }
    public void setItems(List<SpApiCatalogItem> items) {
        this.items = items;
    }
}
