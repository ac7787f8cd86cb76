/*
 * Pairs a product status enum with its readable text; fields map by their Java names, unknown JSON
 * fields are ignored and nulls omitted.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.marketplace.metro.enums.ProductStatusEnum;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiProductStatus {

    private ProductStatusEnum internalStatus;
    private String readableStatus;

}
