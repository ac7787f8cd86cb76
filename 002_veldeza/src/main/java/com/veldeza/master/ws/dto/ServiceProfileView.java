package com.veldeza.master.ws.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * Service of a subscription profile with the price the profile sets for it.
 */
@Getter
@Setter
public class ServiceProfileView {
	private String serviceCode;
	/**
	 * Boxed price set by the profile; it may be null.
	 */
	private Double price;
}
