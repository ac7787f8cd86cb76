package com.veldeza.common.model.db.master;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Row of sr_master.product_master_locale; only read through the generic DAO.
 */
@Getter
@Setter
public class Product_master_locale implements MasterTable {

	/**
	 * Only id and the two timestamps are mapped into this class.
	 */
	private Long id = 0L;
	private Date created;
	private Date modified;
}
