/*
 * Pairs a shipping and a billing ApiAddress under one Jackson-mapped object; either side may be
 * null and is then omitted from written JSON.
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
public class ApiAddressContainer {
    private ApiAddress shipping;
    private ApiAddress billing;
}
