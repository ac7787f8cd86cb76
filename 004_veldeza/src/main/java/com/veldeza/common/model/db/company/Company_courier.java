/*
 * Bean for a company's courier service row. Its definition column arrives as text and is parsed on
 * set with JsonColumns.parse, so the getter returns a JSON tree. Other text fields start as "" and
 * ids as 0.
 */
package com.veldeza.common.model.db.company;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.veldeza.common.model.JsonColumns;
import com.veldeza.common.model.db.WithIdAndModified;

import java.util.Date;

/**
 * Courier service configured by a company; definition holds the setting entries.
 */
public class Company_courier implements CompanyTable, WithIdAndModified {

	private Long id = 0L;
	private Long courier = 0L;
	private String code = "";
	private String name = "";
	private String description = "";
	private String country = "";
	/**
	 * Null until setDefinition runs. After that, an empty array stands in for blank, "null" or
	 * unreadable text, so callers can walk it without a null check.
	 */
	private JsonNode definition = null;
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

	public Long getCourier() {
		return courier;
	}

	public void setCourier(Long courier) {
		this.courier = courier;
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
		// The id logged on a parse error is the one set at this moment, or 0 if setId has not run
		// yet. A new fallback array is built on each call, so rows never share one node.
		this.definition = JsonColumns.parse(definition, JsonNodeFactory.instance.arrayNode(), "company_courier.definition", getId());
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
