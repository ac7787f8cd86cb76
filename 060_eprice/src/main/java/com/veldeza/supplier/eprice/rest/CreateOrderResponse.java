/*
 * Body of an order-creation reply; unknown JSON keys are ignored.
 */
package com.veldeza.supplier.eprice.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreateOrderResponse {

  private Long orderNumber;
  private String resultCode;
  /**
   * resultMessage is read through the custom StringOrArrayDeserializer instead of the default list
   * handling.
   */
  @JsonDeserialize(using = StringOrArrayDeserializer.class)
  private List<String> resultMessage;

}
