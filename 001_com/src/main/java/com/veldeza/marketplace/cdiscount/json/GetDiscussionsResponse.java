/*
 * Holds one page of discussions parsed from JSON, plus the page size. No naming strategy is set,
 * so keys match the field names, as in itemsPerPage.
 */
package com.veldeza.marketplace.cdiscount.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetDiscussionsResponse {

    private int itemsPerPage;
    private List<OctopiaSearchDiscussion> items;

    /**
     * Never bound to JSON; only the setter fills it, so it stays null unless the caller stores a
     * link.
     */
    @JsonIgnore
    private String linkForMoreElements;

    public void setLinkForMoreElements(String linkForMoreElements) {
        this.linkForMoreElements = linkForMoreElements;
    }

    public String getLinkForMoreElements() {
        return linkForMoreElements;
    }

    public List<OctopiaSearchDiscussion> getItems() {
        return items;
    }

    public int getItemsPerPage() {
        return itemsPerPage;
    }
}
