/*
 * Discount entry combining its purpose as a DiscountTypeEnum, an optional discount code, and two
 * ApiMoney amounts for the total and the tax.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.marketplace.metro.enums.DiscountTypeEnum;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = false)
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiDiscount {
    private DiscountTypeEnum purpose;
    private String discountCode;
    private ApiMoney total;
    private ApiMoney tax;
}
