package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One element of a patch value list; any field left null is dropped from the JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpApiListingPatchValue {
    @Getter @Setter private String value;
    @Getter @Setter private String languageTag;
    @Getter @Setter private String marketplaceId;
    @Getter @Setter private String audience;
    @Getter @Setter private String currency;
    /**
     * Keeps Java field names, as this class sets no snake_case naming.
     */
    @Getter @Setter private List<SpApiListingPrice> ourPrice;
}
