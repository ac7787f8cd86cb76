/*
 * Carrier entry of an order wrapping one CourierEnum, built through the all-arguments constructor;
 * a null name is left out of the JSON.
 */
package com.veldeza.supplier.bigbuy.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.supplier.bigbuy.enums.CourierEnum;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
@AllArgsConstructor
public class BigBuyOrderCarrier {
    private CourierEnum name;
}
