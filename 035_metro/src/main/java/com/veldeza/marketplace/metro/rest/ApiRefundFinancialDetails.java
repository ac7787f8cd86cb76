/*
 * Groups a refund subtotal with its fee items nested in ApiRefundFee; missing parts stay null and
 * are left out when serialised.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiRefundFinancialDetails {

          private ApiFinancialDetailsItem subTotal;
          private ApiRefundFee refundFees;
}
