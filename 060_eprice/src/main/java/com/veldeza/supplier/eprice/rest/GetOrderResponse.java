/*
 * Reply to an order lookup: lists of order and tracking info read from the capitalized keys
 * OrdersInfo and TrackingsInfo. Other keys are ignored.
 */
package com.veldeza.supplier.eprice.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetOrderResponse {

  @JsonProperty(value = "OrdersInfo")
  private List<OrdersInfo> ordersInfo;

  @JsonProperty(value = "TrackingsInfo")
  private List<TrackingsInfo> trackingsInfo;

}
