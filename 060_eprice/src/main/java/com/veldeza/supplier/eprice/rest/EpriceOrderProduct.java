/*
 * One product line of an order: article code, quantity and cost, written under capitalized keys
 * such as Codart and Qty, with nulls omitted.
 */
package com.veldeza.supplier.eprice.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class EpriceOrderProduct {

  private String codart;
  private Integer qty;
  private Double cost;

}
