/*
 * Jackson model of a catalog item's vendor codes and its product category and group in one
 * marketplace.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

/**
 * Vendor details of a catalog item for one marketplace.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiItemVendorDetailsByMarketplace {

    /**
     * The marketplace these codes apply to.
     */
    private String marketplaceId;
    private String brandCode;
    private String manufacturerCode;
    private String productCategory;
    private String productGroup;
}
