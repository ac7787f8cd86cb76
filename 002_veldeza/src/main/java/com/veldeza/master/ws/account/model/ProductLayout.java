/*
 * Jackson bean for one named product grid layout: a name, a default flag mapped to the JSON key
 * "default", and one column list. Unknown keys are ignored on read. The column list starts empty,
 * so JSON with no columns key leaves it empty rather than null.
 */
package com.veldeza.master.ws.account.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Named product grid layout stored in the account setting under sr_company_ws.product_layouts
 * (and productmarketplace_layout).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductLayout {

	private String name;
	@JsonProperty("default")
	private boolean isDefault;
	private List<String> columns = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@JsonProperty("default")
	public boolean isDefault() {
		return isDefault;
	}

	@JsonProperty("default")
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public List<String> getColumns() {
		return columns;
	}

	public void setColumns(List<String> columns) {
		this.columns = columns;
	}
}
