package com.veldeza.common.model.db.master;

import lombok.Getter;
import lombok.Setter;

/**
 * Partner terms for a service (reference = sr_service): price and discount override the service's, 0 or null means none.
 */
@Getter
@Setter
public class Sr_service_partner extends Entity_partner {

	/**
	 * Boxed values: check for null before comparing with 0.
	 */
	private Double price;
	private Double discount;
	private Long profile;
}
