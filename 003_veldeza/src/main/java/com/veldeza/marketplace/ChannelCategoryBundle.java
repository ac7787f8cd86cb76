/*
 * Groups one channel category with its attribute list and a string-keyed map of attribute values;
 * the fields are public, and the accessors below read and replace those same references without
 * copying.
 */
package com.veldeza.marketplace;

import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Channel_category_attribute;
import com.veldeza.common.model.db.master.Channel_category_attribute_value;

import java.util.List;
import java.util.Map;

public class ChannelCategoryBundle {
  public Channel_category channel_category;
  public List<Channel_category_attribute> attributes;
  /**
   * Starts null, like the other two fields, until a setter or direct assignment fills it.
   */
  public Map<String,Channel_category_attribute_value> values;
  
  
public Channel_category getChannel_category() {
	return channel_category;
}
public void setChannel_category(Channel_category channel_category) {
	this.channel_category = channel_category;
}
public List<Channel_category_attribute> getAttributes() {
	return attributes;
}
public void setAttributes(List<Channel_category_attribute> attributes) {
	this.attributes = attributes;
}
public Map<String, Channel_category_attribute_value> getValues() {
	return values;
}
public void setValues(Map<String, Channel_category_attribute_value> values) {
	this.values = values;
}


}
