package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

/**
 * ASIN that identifies a listings item in one marketplace.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiItemIdentifierByMarketplace {

    private String marketplaceId;
    /**
     * Read as a plain String; no format check is made on the ASIN.
     */
    private String asin;
}
