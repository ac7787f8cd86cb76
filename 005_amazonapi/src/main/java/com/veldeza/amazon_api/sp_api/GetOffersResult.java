/*
 * Jackson model of the offers payload for one item: marketplace, status, the identifier, the
 * summary and the offer list, each mapped to its key by @JsonProperty.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Offers of one ASIN or SKU: the identifier asked for, the price summary and the offers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class GetOffersResult {

    /**
     * Read from the key MarketplaceID with a capital D, unlike MarketplaceId in ItemIdentifier. A
     * response that used the other spelling would leave this null.
     */
    @JsonProperty("MarketplaceID")
    private String marketplaceId;
    /**
     * The only lower-case key in this class.
     */
    @JsonProperty("status")
    private String status;
    @JsonProperty("Identifier")
    private ItemIdentifier identifier;
    @JsonProperty("Summary")
    private SpApiSummary summary;
    @JsonProperty("Offers")
    private List<SpApiOfferDetail> offers;

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Getter
    @Setter
    public static class ItemIdentifier {
        @JsonProperty("MarketplaceId")
        private String marketplaceId;
        @JsonProperty("ASIN")
        private String asin;
        @JsonProperty("SellerSKU")
        private String sellerSku;
        @JsonProperty("ItemCondition")
        private String itemCondition;
    }
}
