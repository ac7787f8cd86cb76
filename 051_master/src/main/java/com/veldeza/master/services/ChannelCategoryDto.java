/*
 * Holds one channel category together with its attribute list and its attribute values. The values
 * arrive keyed by String and are re-keyed by attribute code and value, so that the service can
 * match them against existing rows.
 */
package com.veldeza.master.services;

import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Channel_category_attribute;
import com.veldeza.common.model.db.master.Channel_category_attribute_value;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ChannelCategoryDto {
	private final Channel_category channel_category;
	private final List<Channel_category_attribute> attributes;
	private final Map<Channel_category_attribute_value_key, Channel_category_attribute_value> values;
	
	public ChannelCategoryDto(Channel_category channel_category, List<Channel_category_attribute> attributes, Map<String, Channel_category_attribute_value> values) {
		super();
		this.channel_category = channel_category;
		this.attributes = attributes;
		// Only the map's values are used and the String keys are dropped. Collectors.toMap throws
		// IllegalStateException if two values share the same code and value, and the key
		// constructor throws NullPointerException if either field is null.
		this.values = values.values().stream().collect(Collectors.toMap(Channel_category_attribute_value_key::new, Function.identity()));
	}
	
	public Channel_category getChannel_category() {
		return channel_category;
	}

	public List<Channel_category_attribute> getAttributes() {
		return attributes;
	}
	
	public Map<Channel_category_attribute_value_key, Channel_category_attribute_value> getValues() {
		return values;
	}
}
