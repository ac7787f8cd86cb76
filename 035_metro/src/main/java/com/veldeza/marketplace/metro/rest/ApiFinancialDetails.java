/*
 * Money breakdown with a total and a subtotal, each split into net, VAT and gross, plus a list of
 * promotions carrying the same split and a discount code.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = false)
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiFinancialDetails {
    private ApiFinancialDetailsItem total;
    private ApiFinancialDetailsItem subTotal;
    private List<ApiFinancialDetailsPromotion> promo;
}
