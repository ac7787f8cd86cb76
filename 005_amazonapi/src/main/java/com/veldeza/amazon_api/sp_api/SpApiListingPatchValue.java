/*
 * Holds one attribute entry inside a patch value list. Snake_case JSON names are set field by
 * field with explicit property names, not through a naming strategy, so unannotated fields keep
 * their Java names.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpApiListingPatchValue {
    /**
     * Written as "value". Other attribute fields sit beside it, and any left null are dropped from
     * the output.
     */
    @Getter @Setter private String value;
    @JsonProperty("language_tag")
    @Getter @Setter private String languageTag;
    @JsonProperty("marketplace_id")
    @Getter @Setter private String marketplaceId;
    @Getter @Setter private String audience;
    @Getter @Setter private String currency;
    /**
     * Written under the snake_case name the listing attributes use.
     */
    @JsonProperty("our_price")
    @Getter @Setter private List<SpApiListingPrice> ourPrice;
}
