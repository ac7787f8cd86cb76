/*
 * Carries the order query parameters: statuses, created and updated time ranges, sort and limit.
 * Each field is written under the bracketed key named in its JsonProperty, and null fields are
 * left out, so unset filters never appear.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldeza.marketplace.metro.enums.OrderStatusEnum;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude (JsonInclude.Include.NON_NULL)
public class OrdersQueryRequest {
	
	// A list, so several statuses can be carried under the single key filter.status.
	@JsonProperty(value= "filter.status")
	private List<OrderStatusEnum> status;
	// Each date is written as a string in UTC to whole seconds. Milliseconds are dropped, and the
	// XXX offset renders as Z.
	@JsonProperty(value= "filter[created][from]")
	@JsonFormat(shape = JsonFormat.Shape.STRING , pattern = "yyyy-MM-dd'T'HH:mm:ssXXX", timezone = "UTC")
	private Date createdFrom;
	@JsonProperty(value= "filter[created][to]")
	@JsonFormat(shape = JsonFormat.Shape.STRING , pattern = "yyyy-MM-dd'T'HH:mm:ssXXX", timezone = "UTC")
	private Date createdTo;
	
	@JsonProperty(value= "sort[createdAt]")
	private String sort;
	
	@JsonProperty(value= "filter[updated][from]")
	@JsonFormat(shape = JsonFormat.Shape.STRING , pattern = "yyyy-MM-dd'T'HH:mm:ssXXX", timezone = "UTC")
	private Date updatedFrom;
	@JsonProperty(value= "filter[updated][to]")
	@JsonFormat(shape = JsonFormat.Shape.STRING , pattern = "yyyy-MM-dd'T'HH:mm:ssXXX", timezone = "UTC")
	private Date updatedTo;
	// Only a limit is offered here; unlike the offer and product queries, this class has no offset
	// field.
	private Integer limit;
}
