/*
 * Carries the product query parameters for paging and for filtering by gtin and target markets;
 * only non-null fields are written.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude (JsonInclude.Include.NON_NULL)
public class ProductsQueryRequest {

		// Offset and limit have no JsonProperty, so their field names are used as keys.
		private Integer offset;
		private Integer limit;
		
		@JsonProperty(value= "filter[gtin]")
		private String gtin;
		@JsonProperty(value= "filter[targetMarkets]")
		private String targetMarkets;
}
