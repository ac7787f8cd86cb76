package com.veldeza.common.model.db.master;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Currency row of sr_master.loc_currency; only read through the generic DAO.
 */
@Getter
@Setter
public class Loc_currency implements MasterTable {

	/**
	 * A new instance has id 0, not null.
	 */
	private Long id = 0L;
	private String code;
	private String name;
	private Date created;
	private Date modified;
}
