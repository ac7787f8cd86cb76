/*
 * Parses one page of products: items keeps the order of the JSON array, and itemsPerPage reads 0
 * if its key is missing.
 */
package com.veldeza.marketplace.cdiscount.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetProductsResponse {

    private int itemsPerPage;
    private List<OctopiaProduct> items;

    /**
     * Jackson ignores this field, so its value comes only from setLinkForMoreElements, and null
     * means none was stored.
     */
    @JsonIgnore
    private String linkForMoreElements;

    public void setLinkForMoreElements(String linkForMoreElements) {
        this.linkForMoreElements = linkForMoreElements;
    }

    public String getLinkForMoreElements() {
        return linkForMoreElements;
    }

    public List<OctopiaProduct> getItems() {
        return items;
    }

    public int getItemsPerPage() {
        return itemsPerPage;
    }
}
