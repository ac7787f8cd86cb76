/*
 * Breaks down a line's money for ApiOrderLine: the VAT rate, unit price, subtotal, promotion items
 * and shipping costs. Jackson binds each by field name and omits nulls.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiOrderLineFinancialDetails {

    private Double vatRate;
    private ApiFinancialDetailsItem unitPrice;
    private ApiFinancialDetailsItem subTotal;
    private List<ApiFinancialDetailsItem> promo;
    private ApiOrderShipping shipping;
    private ApiOrderShippingUpgrade shippingUpgrade;
}
