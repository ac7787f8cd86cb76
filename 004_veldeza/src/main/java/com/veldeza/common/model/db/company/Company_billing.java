/*
 * Bean for a company's billing service row whose two JSON text columns are parsed as they are set.
 * definition goes through JsonColumns.parse with an empty array as fallback, and extra_info goes
 * through JsonColumns.parseObject. The setters take the column text while the getters return the
 * parsed tree, so the two sides do not take the same type.
 */
package com.veldeza.common.model.db.company;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.JsonColumns;
import com.veldeza.common.model.db.WithIdAndModified;

import java.util.Date;

/**
 * Billing service configured by a company; definition holds the setting entries, extra_info the driver data.
 */
public class Company_billing implements CompanyTable, WithIdAndModified {

	private Long id = 0L;
	private Long billing = 0L;
	private String code = "";
	private String name = "";
	private String description = "";
	private String country = "";
	/**
	 * Null until setDefinition runs. After that it is never null, since blank, "null" or
	 * unreadable text gives a new empty array.
	 */
	private JsonNode definition = null;
	private ObjectNode extra_info = null;
	private Date created = null;
	private Date modified = null;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public Long getBilling() {
		return billing;
	}

	public void setBilling(Long billing) {
		this.billing = billing;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public JsonNode getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		// getId() is read at this moment, so the id in a parse error log is 0 if this setter runs
		// before setId.
		this.definition = JsonColumns.parse(definition, JsonNodeFactory.instance.arrayNode(), "company_billing.definition", getId());
	}

	public ObjectNode getExtra_info() {
		// Created on first read and kept in the field, so changes made to the returned node stay
		// on this row.
		if (extra_info == null) {
			extra_info = JsonNodeFactory.instance.objectNode();
		}
		return extra_info;
	}

	public void setExtra_info(String extra_info) {
		// Valid JSON that is not an object, such as "[]", is logged and replaced by an empty
		// object. Blank or "null" text gives an empty object without a log.
		this.extra_info = JsonColumns.parseObject(extra_info, "company_billing.extra_info", getId());
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	@Override
	public Date getModified() {
		return modified;
	}

	@Override
	public void setModified(Date modified) {
		this.modified = modified;
	}
}
