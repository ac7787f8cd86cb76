/*
 * Holds one page of offers read from JSON, with a total count; unknown properties are ignored when
 * reading and null fields are left out when writing.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude (JsonInclude.Include.NON_NULL)
public class OffersListResponse {
	private List<ApiOffer> items;
	private Integer totalCount;
}
