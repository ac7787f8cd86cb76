/*
 * Jackson model of one SKU's FBA inventory: its identifiers, condition, name, total quantity and
 * an optional breakdown.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

/**
 * FBA inventory of one SKU; inventoryDetails is only present when details were asked for.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiInventorySummary {

    private String asin;
    private String fnSku;
    private String sellerSku;
    private String condition;
    private String productName;
    /**
     * Boxed, so a missing quantity reads as null, not 0. Unboxing it without a check throws
     * NullPointerException.
     */
    private Integer totalQuantity;
    private InventoryDetails inventoryDetails;

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Getter
    @Setter
    public static class InventoryDetails {
        private Integer fulfillableQuantity;
        private Integer inboundWorkingQuantity;
        private Integer inboundShippedQuantity;
        private Integer inboundReceivingQuantity;
    }
}
