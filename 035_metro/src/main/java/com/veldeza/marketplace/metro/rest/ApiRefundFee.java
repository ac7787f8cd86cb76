/*
 * Holds up to three financial detail items under the fixed names additionalProp1 to
 * additionalProp3; any other keys in the JSON object are ignored rather than failing.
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
public class ApiRefundFee {

    private ApiFinancialDetailsItem additionalProp1;
    private ApiFinancialDetailsItem additionalProp2;
    private ApiFinancialDetailsItem additionalProp3;
}
