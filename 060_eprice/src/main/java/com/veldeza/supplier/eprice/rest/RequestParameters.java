/*
 * A mutable holder for customer identity, an API key and two loosely typed values, with Lombok
 * accessors.
 */
package com.veldeza.supplier.eprice.rest;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RequestParameters {

	private String customerId;
	
	private String customerEmail;
	
	private String apiKey;
	
	private String sValue;
	
	private Boolean bValue;
}
