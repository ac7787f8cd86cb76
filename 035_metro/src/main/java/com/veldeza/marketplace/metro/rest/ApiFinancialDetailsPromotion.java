/*
 * One promotion entry with the same net, VAT and gross ApiMoney fields as ApiFinancialDetailsItem,
 * plus an ApiDiscountCode.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = false)
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiFinancialDetailsPromotion {
    private ApiMoney net;
    private ApiMoney vat;
    private ApiMoney gross;
    private ApiDiscountCode discountCode;
}
