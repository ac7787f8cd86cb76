/*
 * Request body naming an offer to delete by gtin, mid, sku or mpn together with destination and
 * origin regions; null fields are omitted, so only the identifiers set are sent.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.marketplace.metro.enums.RegionEnum;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DeleteOfferRequest {

      private String gtin;
      private String mid;
      private String sku;
      private String mpn;
      private RegionEnum destination;
      private RegionEnum origin;
}
