/*
 * Names where an order was sold: platform and marketplace as text plus a nested country object,
 * ignoring unknown fields and omitting nulls.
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
public class ApiSalesChannel {

          private String platform;
          private String marketplace;
          private ApiCountry country;
}
