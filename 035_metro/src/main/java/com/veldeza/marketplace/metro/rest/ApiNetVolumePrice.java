/*
 * Price for a given quantity, pairing an ApiMoney with a boxed quantity that stays null when the
 * JSON omits it.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiNetVolumePrice {
    private ApiMoney price;
    private Integer quantity;
}
