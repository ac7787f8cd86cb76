package com.veldeza.common.model.db.master;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Country or region a channel ships to (inclusive) or excludes (exclusive); flags are 0/1.
 */
@Getter
@Setter
public class Channel_shipping_location implements MasterTable {

	private Long id;
	private Long channel;
	private Long marketplace;
	private String channel_code;
	private String name;
	private String zone_type;
	/**
	 * Integer flags, not Boolean: compare with 1, and allow for null.
	 */
	private Integer inclusive;
	private Integer exclusive;
	private Date created;
	private Date modified;
}
