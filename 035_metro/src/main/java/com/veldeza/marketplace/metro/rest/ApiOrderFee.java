/*
 * Holds one fee as an amount, a currency and a free-text type; ApiOrderLine keeps a list of these
 * as its included fees.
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
public class ApiOrderFee {

    private Double amount;
    private String currency;
    private String type;
}
