/*
 * Fee entry pairing a FeeTypeEnum type with a boxed amount, so a missing amount stays null and is
 * omitted when written back.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.marketplace.metro.enums.FeeTypeEnum;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = false)
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiIncludedFee {
    private FeeTypeEnum type;
    private Double amount;
}
