/*
 * Holds one page of order statuses read from JSON, with a total count; unknown properties are
 * ignored and null fields are left out on output.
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
public class OrdersStatusResponse {

	private List<ApiOrderStatus> items;
	private Integer totalCount;
}
