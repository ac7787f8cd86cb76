/*
 * Pairs a channel id with a category id and a condition code. It is bound from JSON with unknown
 * properties ignored, and it exposes its values only through getters.
 */
package com.veldeza.common.product;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductChannelCategory {
	private Long channel;
	private String category_id;
	private String condition_code;
	
	/**
	 * The empty constructor lets Jackson create an instance before it fills the fields.
	 */
	public ProductChannelCategory() {		
	}
	
	public ProductChannelCategory(Long channel, String category_id, String condition_code) {
		this.channel = channel;
		this.category_id = category_id;
		this.condition_code = condition_code;
	}
	
	public Long getChannel() {
		return channel;
	}
	public String getCategory_id() {
		return category_id;
	}
	public String getCondition_code() {
		return condition_code;
	}
	
}
