/*
 * Status of one product line, read from the codArt and statoArt keys; statoArt is mapped onto the
 * status field.
 */
package com.veldeza.supplier.eprice.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OrderProductStatus {

  private String codArt;
  @JsonProperty(value = "statoArt")
  private String status;

}
