/*
 * One page of orders parsed from JSON, keyed by the field names as written, with unknown keys
 * ignored and the page size in itemsPerPage.
 */
package com.veldeza.marketplace.cdiscount.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetOrdersResponse {

    private int itemsPerPage;
    private List<OctopiaOrder> items;

    /**
     * Excluded from JSON binding; it holds whatever link the caller stores and is null until set.
     */
    @JsonIgnore
    private String linkForMoreElements;

    public void setLinkForMoreElements(String linkForMoreElements) {
        this.linkForMoreElements = linkForMoreElements;
    }

    public String getLinkForMoreElements() {
        return linkForMoreElements;
    }

    public List<OctopiaOrder> getItems() {
        return items;
    }

    public int getItemsPerPage() {
        return itemsPerPage;
    }
}
