/*
 * Item count detail of a product, read from the NumberOfItems key.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpApiProductInfoDetail {
    /**
     * Integer rather than int, so a missing count stays null and is omitted on output instead of
     * becoming 0.
     */
    @JsonProperty("NumberOfItems")
    private Integer numberOfItems;

    public SpApiProductInfoDetail() {}

    public Integer getNumberOfItems() {
        return numberOfItems;
    }

    public void setNumberOfItems(Integer numberOfItems) {
        this.numberOfItems = numberOfItems;
    }
}
