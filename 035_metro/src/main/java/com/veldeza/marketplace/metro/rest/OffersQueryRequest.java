/*
 * Carries the offer query parameters. Jackson writes each field under its JsonProperty name, and
 * leaves out any field that is null.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldeza.marketplace.metro.enums.OfferStatusEnum;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude (JsonInclude.Include.NON_NULL)
public class OffersQueryRequest {
	// Written under the literal key filter.status.
	@JsonProperty(value= "filter.status")
	private OfferStatusEnum status;
	@JsonProperty(value= "sort[createdAt]")
	private String sort;
	
	// Limit and offset have no JsonProperty, so they are written under their own field names.
	private Integer limit;
	private Integer offset;
	
	@JsonProperty(value= "filter[gtin]")
	private String gtin;
	@JsonProperty(value= "filter[sku]")
	private String sku;
	
}
