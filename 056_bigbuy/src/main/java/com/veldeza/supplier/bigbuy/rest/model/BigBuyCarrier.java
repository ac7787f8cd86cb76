package com.veldeza.supplier.bigbuy.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

/**
 * Carrier offered by BigBuy, as listed by getCarriers; the id is kept as text (shipper code).
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BigBuyCarrier {

	/**
	 * Null fields are dropped when written, and unknown ones are ignored when read.
	 */
	private String id;
	private String name;

}
