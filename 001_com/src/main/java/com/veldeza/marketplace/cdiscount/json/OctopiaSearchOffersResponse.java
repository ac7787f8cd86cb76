/*
 * Holds one page of offer search results, the items plus a next value, read from snake_case keys
 * with unknown keys skipped.
 */
package com.veldeza.marketplace.cdiscount.json;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

/**
 * Writing this class needs the mapper's filter provider to resolve the id lightSerialization,
 * otherwise Jackson fails on serialization; reading is unaffected.
 */
@JsonIgnoreProperties(ignoreUnknown = true) @JsonInclude(Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonFilter("lightSerialization")
public class OctopiaSearchOffersResponse {
    private String next;
    private List<OctopiaOffer> items;

    public String getNext() { return(this.next); }
    public List<OctopiaOffer> getItems() { return(this.items); }
}
