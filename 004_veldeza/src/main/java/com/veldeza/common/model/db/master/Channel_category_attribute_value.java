package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.veldeza.common.model.JsonColumns;
import com.veldeza.common.model.db.WithIdAndModified;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * One allowed value of a channel category attribute; attribute_values_sr holds the mapped internal values as JSON
 * (an empty object once loaded from a NULL column).
 */
@Getter
@Setter
public class Channel_category_attribute_value implements MasterTable, WithIdAndModified {

	/**
	 * No default, so a parse failure in the setter below shows a null id when id is set later.
	 */
	private Long id;
	private Long channel;
	private String category_id;
	private String attribute_code;
	private String attribute_value;
	private String attribute_label;
	private JsonNode attribute_values_sr;
	private Date created;
	private Date modified;

	public void setAttribute_values_sr(String attribute_values_sr) {
		// A NULL column gives an empty object; the field type also allows any other JSON node read
		// from the column, such as an array.
		this.attribute_values_sr = JsonColumns.parse(attribute_values_sr, JsonNodeFactory.instance.objectNode(), "channel_category_attribute_value.attribute_values_sr", id);
	}
}
