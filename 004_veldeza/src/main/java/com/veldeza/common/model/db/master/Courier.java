package com.veldeza.common.model.db.master;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Courier known to the platform (sr_master.courier), identified by code; drivers also build it from marketplace carriers.
 */
@Getter
@Setter
public class Courier implements MasterTable {

	/**
	 * A new Courier has id 0, not null.
	 */
	private Long id = 0L;
	private String code;
	private String name;
	private String country;
	private Date created;
	private Date modified;
}
