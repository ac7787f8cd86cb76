package com.veldeza.common.model.db.master;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Billing system known to the platform (sr_master.billing), identified by code.
 */
@Getter
@Setter
public class Billing implements MasterTable {

	/**
	 * A new Billing has id 0, not null, so a null check on id does not spot an unsaved row.
	 */
	private Long id = 0L;
	private String code;
	private String name;
	private Date created;
	private Date modified;
}
