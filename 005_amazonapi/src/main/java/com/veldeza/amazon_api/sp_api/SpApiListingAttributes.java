/*
 * Jackson model of listing attributes, each a list of its own value class. SnakeCaseStrategy turns
 * the Java names into the keys, and null lists are left out, so a put carries only the attributes
 * that were set.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Attributes of a listings item put; each key matches the "/attributes/..." path of its value
 * class (condition_type, purchasable_offer...).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Getter
@Setter
public class SpApiListingAttributes {

    /**
     * Each attribute is a list even when only one value is set.
     */
    private List<SpApiListingConditionType> conditionType;
    private List<SpApiListingConditionNote> conditionNote;
    /**
     * SnakeCaseStrategy maps this to externally_assigned_product_identifier. Renaming the field
     * renames the key that is sent.
     */
    private List<SpApiProductId> externallyAssignedProductIdentifier;
    private List<SpApiListingPurchasableOffer> purchasableOffer;
    private List<SpApiListingFulfillmentAvailability> fulfillmentAvailability;
    private List<SpApiListingMerchantShippingGroup> merchantShippingGroup;
    private List<SpApiListingTaxCode> productTaxCode;
    private List<SpApiListingCountryOfOrigin> countryOfOrigin;
}
