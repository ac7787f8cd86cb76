package com.veldeza.common.model.db.master;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Maps an internal code to a channel's code for one object_type (see TYPE).
 */
@Getter
@Setter
public class Channel_value_map implements MasterTable {

	/**
	 * Values stored in object_type.
	 */
	public enum TYPE {
		courier,
		channel_payment
	}

	private Long id;
	private Long channel;
	/**
	 * A plain String, so values outside TYPE are not rejected; compare with TYPE.name().
	 */
	private String object_type;
	private String code;
	private String channel_code;
	private String related_data;
	private Date created;
	private Date modified;
}
