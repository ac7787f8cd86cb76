/*
 * Holds one shipment event read from or written as JSON: two order identifiers, the marketplace
 * name, the posted date and a list of SpApiShipmentItem adjustments. Unknown JSON properties are
 * ignored on read, null fields are left out on write, and Lombok generates the accessors.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpApiShipmentEvent {

    @JsonProperty("AmazonOrderId")
    @Getter
    @Setter
    private String amazonOrderId;

    @JsonProperty("SellerOrderId")
    @Getter
    @Setter
    private String sellerOrderId;

    @JsonProperty("MarketplaceName")
    @Getter
    @Setter
    private String marketplaceName;

    /**
     * Read and written as text to the second with no zone part, so the zone applied comes from the
     * object mapper's settings.
     */
    @JsonProperty("PostedDate")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
    @Getter
    @Setter
    private Date postedDate;
    
    @JsonProperty("ShipmentItemAdjustmentList")
    @Getter
    @Setter
    private List<SpApiShipmentItem> shipmentItemsAdjustment;
}
