/*
 * One dispatched line: item id, product, quantity and unit. Unknown fields are ignored and nulls
 * are omitted.
 */
package com.veldeza.supplier.jacob.rest;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DispatchNotificationItemList {

    private String lineItemId;
    private ProductId productId;
    /**
     * Quantity is exchanged as a JSON string rather than a number; for example 2 is written as
     * "2.0".
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private Double quantity;
    private String orderUnit;

}
