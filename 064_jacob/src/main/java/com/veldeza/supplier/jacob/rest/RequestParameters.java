/*
 * Plain holder for an API key and sValue, with Lombok accessors.
 */
package com.veldeza.supplier.jacob.rest;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RequestParameters {

	private String apiKey;
	private String sValue;
}
