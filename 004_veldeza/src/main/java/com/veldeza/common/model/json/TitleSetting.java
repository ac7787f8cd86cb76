/*
 * Title settings entity: a first-letter-upper-case flag and a title format. parse reads them from
 * JSON keys of the same names, and a null node raises a RuntimeException.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.databind.JsonNode;

public class TitleSetting extends ParsedEntity {

	/**
	 * The snake_case field names give accessors such as getTitle_format, which line up with the
	 * JSON keys that parse reads.
	 */
	Boolean title_first_upper_case;
	String title_format;

	public TitleSetting() {
	}

	public TitleSetting(JsonNode definition) {
		super(definition);
	}

	public String getTitle_format() {
		return title_format;
	}

	public void setTitle_format(String title_format) {
		this.title_format = title_format;
	}

	public Boolean getTitle_first_upper_case() {
		return title_first_upper_case;
	}

	public void setTitle_first_upper_case(Boolean title_first_upper_case) {
		this.title_first_upper_case = title_first_upper_case;
	}

	@Override
	public void parse(JsonNode n) {
		if (null != n) {
			this.title_first_upper_case = parseBoolean(n, "title_first_upper_case");
			this.title_format = parseString(n, "title_format");
		} else
			throw new RuntimeException("Input json node can't be null");

	}

	public void dummyValues() {
		// Sample values: no forced capital, and a format that joins the #SKU# and #Title# tokens
		// with a hyphen.
		this.title_first_upper_case = false;
		this.title_format = "#SKU#-#Title#";
	}

}
