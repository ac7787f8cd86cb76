/*
 * Plain JSON-bound bean for a shop template. Jackson reads and writes it with snake_case property
 * names and drops unknown incoming properties instead of failing. Values pass through the setters
 * unchecked.
 */
package com.veldeza.company.template.controller;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.db.company.CompanyTable;

@JsonIgnoreProperties(ignoreUnknown = true, allowGetters = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ShopTemplate implements CompanyTable {
	private Long id;
	/**
	 * Defaults to true, so a payload that omits local yields a local template. Being a primitive,
	 * it can never be null.
	 */
	private boolean local = true;
	private Long channel;
	private Long catalog;
	private Long credential;
	private String description;
	private String full_description;
	/**
	 * The naming strategy renames this camelCase property to number_of_rules in JSON. Fields
	 * already written with underscores, such as full_description, keep their names.
	 */
	private Integer numberOfRules;

	/**
	 * Holds a free-form JSON object kept as a Jackson tree rather than mapped to a typed class.
	 */
	private ObjectNode number_of_rules_map;

	public Long getId() {
		return id;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public Long getChannel() {
		return channel;
	}

	public Long getCatalog() {
		return catalog;
	}

	public Long getCredential() {
		return credential;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFull_description() {
		return full_description;
	}

	public void setFull_description(String fullDescription) {
		this.full_description = fullDescription;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setChannel(Long channel) {
		this.channel = channel;
	}

	public void setCatalog(Long catalog) {
		this.catalog = catalog;
	}

	public void setCredential(Long credential) {
		this.credential = credential;
	}

	public Integer getNumberOfRules() {
		return numberOfRules;
	}

	public void setNumberOfRules(Integer numberOfRules) {
		this.numberOfRules = numberOfRules;
	}

	public ObjectNode getNumber_of_rules_map() {
		return number_of_rules_map;
	}

	public void setNumber_of_rules_map(ObjectNode number_of_rules_map) {
		this.number_of_rules_map = number_of_rules_map;
	}
}
