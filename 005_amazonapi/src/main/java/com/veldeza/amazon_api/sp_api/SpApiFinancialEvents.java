/*
 * Jackson model of the shipment and refund event lists, read from ShipmentEventList and
 * RefundEventList.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Shipment and refund events of a financial events page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiFinancialEvents {

    @JsonProperty("ShipmentEventList")
    private List<SpApiShipmentEvent> shipmentEvents;

    /**
     * Refund events are read into the same SpApiShipmentEvent type as shipment events, so both
     * lists share one shape.
     */
    @JsonProperty("RefundEventList")
    private List<SpApiShipmentEvent> refundEvents;
}
