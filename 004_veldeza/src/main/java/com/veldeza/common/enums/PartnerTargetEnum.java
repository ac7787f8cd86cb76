package com.veldeza.common.enums;

import com.veldeza.common.model.db.master.Entity_partner;
import com.veldeza.common.model.db.master.Supplier_partner;

/**
 * Entities a partner can be bound to: the link table, the entity table and the link class.
 */
public enum PartnerTargetEnum {
	/**
	 * The arguments are link table, entity table and link class. getJoinTable returns the entity
	 * table, supplier, not the link table.
	 */
	supplier("supplier_partner", "supplier", Supplier_partner.class);

	private final String table;
	private final String joinTable;
	private final Class<? extends Entity_partner> clazz;

	PartnerTargetEnum(String table, String joinTable, Class<? extends Entity_partner> clazz) {
		this.table = table;
		this.joinTable = joinTable;
		this.clazz = clazz;
	}

	public String getTable() {
		return table;
	}

	public String getJoinTable() {
		return joinTable;
	}

	public Class<? extends Entity_partner> getClazz() {
		return clazz;
	}
}
