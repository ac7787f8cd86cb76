/*
 * Order payload with Lombok getters and setters. Because of NON_NULL, any field left unset is
 * omitted when the order is written as JSON, and unknown properties are ignored when it is read.
 */
package com.veldeza.supplier.bigbuy.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.supplier.bigbuy.enums.PaymentMethodEnum;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class BigBuyOrder {
    private String internalReference;
    private String language;
    private PaymentMethodEnum paymentMethod;
    private List<BigBuyOrderCarrier> carriers;
    private BigBuyShippingAddress shippingAddress;
    private List<BigBuyOrderProduct> products;

}
