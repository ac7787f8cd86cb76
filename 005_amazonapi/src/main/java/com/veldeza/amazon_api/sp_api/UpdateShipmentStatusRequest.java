/*
 * Request body for a shipment status update, carrying a marketplace id, the new status and the
 * affected SpApiUpdateOrderItem entries. JSON names are camelCase here, unlike the PascalCase
 * classes beside it, and null fields are dropped on write, so any part left unset is not sent at
 * all.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldeza.amazon_api.sp_api.enums.SpApiShipmentStatusEnum;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UpdateShipmentStatusRequest {

    @JsonProperty("marketplaceId")
    private String marketplaceId;

    /**
     * Written in whatever form SpApiShipmentStatusEnum maps to JSON; without a custom mapping on
     * that enum, Jackson emits the constant's name.
     */
    @JsonProperty("shipmentStatus")
    private SpApiShipmentStatusEnum shipmentStatus;

    @JsonProperty("orderItems")
    private List<SpApiUpdateOrderItem> orderItems;

    public String getMarketplaceId() {
        return marketplaceId;
    }
    public void setMarketplaceId(String marketplaceId) {
        this.marketplaceId = marketplaceId;
    }
    public SpApiShipmentStatusEnum getShipmentStatus() {
        return shipmentStatus;
    }
    public void setShipmentStatus(SpApiShipmentStatusEnum shipmentStatus) {
        this.shipmentStatus = shipmentStatus;
    }
    public List<SpApiUpdateOrderItem> getOrderItems() {
        return orderItems;
    }
    public void setOrderItems(List<SpApiUpdateOrderItem> orderItems) {
        this.orderItems = orderItems;
    }
}
