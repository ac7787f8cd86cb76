/*
 * Adds a single string field, attribute_values_sr, to the channel category attribute record, with
 * a plain getter and setter.
 */
package com.veldeza.company.ws.view;

import com.veldeza.common.model.db.master.Channel_category_attribute;

public class ChannelCategoryAttributeView extends Channel_category_attribute {
	private String attribute_values_sr;

	public String getAttribute_values_sr() {
		return attribute_values_sr;
	}

	public void setAttribute_values_sr(String attribute_values_sr) {
		this.attribute_values_sr = attribute_values_sr;
	}
	
}
