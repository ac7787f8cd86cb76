/*
 * Holds one item of a shipment adjustment under PascalCase JSON names: the seller SKU, the
 * adjustment item id and its charge adjustments as SpApiChargeComponent entries. Unknown
 * properties are ignored on read, nulls are omitted on write, and Lombok supplies the accessors.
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
public class SpApiShipmentItem {
    
    @JsonProperty("SellerSKU")
    @Getter
    @Setter
    private String sellerSKU;

    @JsonProperty("OrderAdjustmentItemId")
    @Getter
    @Setter
    private String orderAdjustmentItemId;

    @JsonProperty("ItemChargeAdjustmentList")
    @Getter
    @Setter
    private List<SpApiChargeComponent> itemChargeAdjustments;
}
