package com.veldeza.common.model.db.master;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Application module (sr_master.sr_module); a role may use it when its privilege level is at least
 * least_privilege, null allows everyone.
 */
@Getter
@Setter
public class Sr_module implements MasterTable {

	private Long id = 0L;
	private String code;
	private String name;
	/**
	 * Boxed Integer, so null (everyone) stays distinct from 0.
	 */
	private Integer least_privilege;
	private Date created;
	private Date modified;
}
