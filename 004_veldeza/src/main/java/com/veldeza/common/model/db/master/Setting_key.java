package com.veldeza.common.model.db.master;

import lombok.Getter;
import lombok.Setter;

/**
 * Setting key name registered in sr_master.setting_key.
 */
@Getter
@Setter
public class Setting_key implements MasterTable {

	/**
	 * Only id and name; there are no timestamps.
	 */
	private Long id = 0L;
	private String name;
}
