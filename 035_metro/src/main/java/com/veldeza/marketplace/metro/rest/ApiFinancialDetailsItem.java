/*
 * Net, VAT and gross amounts of one figure, each an ApiMoney; used for both the total and the
 * subtotal in ApiFinancialDetails.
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
public class ApiFinancialDetailsItem {
    private ApiMoney net;
    private ApiMoney vat;
    private ApiMoney gross;
}
