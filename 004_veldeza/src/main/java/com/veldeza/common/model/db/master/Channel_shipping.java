package com.veldeza.common.model.db.master;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Shipping mode offered by a channel (sr_master.channel_shipping), as read from the marketplace.
 */
@Getter
@Setter
public class Channel_shipping implements MasterTable {

	/**
	 * No default here, so a new instance has a null id.
	 */
	private Long id;
	private Long channel;
	private String channel_code;
	private String name;
	private Date created;
	private Date modified;
}
