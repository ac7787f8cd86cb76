/*
 * Jackson-mapped discount code with its type; percentageValue is held as a String rather than a
 * numeric type.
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
public class ApiDiscountCode {
    private String code;
    private String type;
    private String percentageValue;
}
