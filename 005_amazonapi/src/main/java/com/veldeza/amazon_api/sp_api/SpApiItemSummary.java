/*
 * Jackson model of a catalog item's summary in one marketplace: brand, name, maker and part data,
 * plus its browse and item classifications.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.amazon_api.sp_api.enums.SpApiItemClassificationEnum;

import lombok.Getter;
import lombok.Setter;

/**
 * Summary of a catalog item for one marketplace.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiItemSummary {

    private String marketplaceId;
    private String brand;
    /**
     * A nested object holding the display name and id, not a plain string.
     */
    private BrowseClassification browseClassification;
    private SpApiItemClassificationEnum itemClassification;
    private String itemName;
    private String manufacturer;
    private String modelNumber;
    private String partNumber;

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Getter
    @Setter
    public static class BrowseClassification {
        private String displayName;
        private String classificationId;
    }
}
