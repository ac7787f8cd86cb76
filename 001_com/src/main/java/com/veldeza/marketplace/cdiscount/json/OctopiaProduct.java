/*
 * Holds a product's reference, GTIN and picture list read from JSON, filled by Jackson through
 * private fields behind getters, with unknown keys skipped.
 */
package com.veldeza.marketplace.cdiscount.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true) @JsonInclude(Include.NON_NULL)
public class OctopiaProduct {
    @JsonIgnoreProperties(ignoreUnknown = true) @JsonInclude(Include.NON_NULL)
    public static class ReferentialPicture {
        /**
         * The index is a primitive int, so a picture without one reads as 0; the list keeps JSON
         * order and nothing sorts it by index.
         */
        private int index;
        private String url;

        public int getIndex() { return(this.index); }
        public String getUrl() { return(this.url); }
    }

    private String reference;
    private String gtin;
    private List<ReferentialPicture> pictures;

    public String getReference() { return(this.reference); }
    public String getGtin() { return(this.gtin); }
    public List<ReferentialPicture> getPictures() { return(this.pictures); }
}
