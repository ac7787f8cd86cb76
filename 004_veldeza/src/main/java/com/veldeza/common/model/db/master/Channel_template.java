package com.veldeza.common.model.db.master;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Listing template of a channel (sr_master.channel_template); only read through the generic DAO.
 */
@Getter
@Setter
public class Channel_template implements MasterTable {

	/**
	 * A new instance has id 0, not null.
	 */
	private Long id = 0L;
	private Long channel;
	private String name;
	private Date created;
	private Date modified;
}
