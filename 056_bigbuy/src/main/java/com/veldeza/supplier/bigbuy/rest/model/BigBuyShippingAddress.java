/*
 * Carries recipient, contact and delivery-location text for an order as a mutable bean; because
 * null fields are dropped from the JSON, callers need to set only the fields they have.
 */
package com.veldeza.supplier.bigbuy.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true) //ignore unknown properties
@JsonInclude(JsonInclude.Include.NON_NULL) //include only no null values
public class BigBuyShippingAddress {
	
	private String firstName;
	private String lastName;
	private String country;
	private String postcode;
	private String town;
	private String address;
	private String phone;
	private String email;
	private String vatNumber;
	private String companyName;
	private String comment;

}
