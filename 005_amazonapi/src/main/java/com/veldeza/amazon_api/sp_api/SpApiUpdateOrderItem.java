package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

/**
 * Order item and quantity of a shipment status update.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiUpdateOrderItem {

    private String orderItemId;
    /**
     * A null quantity is left out of the request JSON because of NON_NULL.
     */
    private Integer quantity;
}
