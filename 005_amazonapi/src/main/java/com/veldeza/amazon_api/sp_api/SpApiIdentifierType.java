/*
 * Jackson model of a pricing product's identifiers. Nested classes hold the marketplace ASIN and
 * the seller SKU, and every key is capitalized through @JsonProperty.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * Identifiers of a pricing product: its marketplace ASIN and, for a seller's own listing, the SKU.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiIdentifierType {

    @JsonProperty("MarketplaceASIN")
    private MarketplaceAsin marketplaceASIN;
    /**
     * Null unless the response carries an SKUIdentifier key.
     */
    @JsonProperty("SKUIdentifier")
    private SkuIdentifier skuIdentifier;

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Getter
    @Setter
    public static class MarketplaceAsin {
        @JsonProperty("MarketplaceId")
        private String marketplaceId;
        @JsonProperty("ASIN")
        private String asin;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Getter
    @Setter
    public static class SkuIdentifier {
        @JsonProperty("MarketplaceId")
        private String marketplaceId;
        @JsonProperty("SellerId")
        private String sellerId;
        @JsonProperty("SellerSKU")
        private String sellerSku;
    }
}
