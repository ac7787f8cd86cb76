/*
 * Links a company to a partner with the partner's customer code and name, and keeps a setting JSON
 * object parsed from the column text through JsonColumns.
 */
package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.JsonColumns;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Link of a company to the partner that brought it, with the partner's customer code.
 */
@Getter
@Setter
public class Company_partner implements MasterTable {

	private Long id;
	private Long company;
	private Long partner;
	private String customer_code;
	private String customer_name;
	private ObjectNode setting;
	private Date created;
	private Date modified;

	/**
	 * Replaces a missing object with an empty one and stores it, so changes made through the
	 * returned node stay on the row.
	 */
	public ObjectNode getSetting() {
		if (setting == null) {
			setting = JsonNodeFactory.instance.objectNode();
		}
		return setting;
	}

	public void setSetting(String setting) {
		this.setting = JsonColumns.parseObject(setting, "company_partner.setting", id);
	}
}
