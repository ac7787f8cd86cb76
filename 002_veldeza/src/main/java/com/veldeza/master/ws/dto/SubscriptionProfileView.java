package com.veldeza.master.ws.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Active subscription profile with its services.
 */
@Getter
@Setter
public class SubscriptionProfileView {
	private Long id;
	private String code;
	private String description;
	/**
	 * Each service carries the price this profile sets.
	 */
	private List<ServiceProfileView> services;
}
