/*
 * Plain holder of sValue, a client key, a client secret and a timestamp in seconds.
 */
package com.veldeza.marketplace.metro.rest;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RequestParameters {
	
	private String sValue;
	private String clientKey;
	private String clientSecret;
	private long timestampSec;

}
