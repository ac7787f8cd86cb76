/*
 * Response wrapper whose single operationResult field is bound from JSON, with other top-level
 * fields skipped.
 */
package com.veldeza.supplier.eurocom.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter @Setter
public class EurocomResponse {
    private ApiResult operationResult;
}
