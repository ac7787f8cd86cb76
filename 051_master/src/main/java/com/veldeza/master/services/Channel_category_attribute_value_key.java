/*
 * Identifies an attribute value by its attribute code and value text, for hash-map matching in the
 * DTO and the update service. Equality and hashCode use exactly these two fields and nothing else.
 */
package com.veldeza.master.services;

import com.google.common.base.Preconditions;
import com.veldeza.common.model.db.master.Channel_category_attribute_value;

import java.util.Objects;

public class Channel_category_attribute_value_key {
	private final String attribute_code;
	private final String attribute_value;

	/**
	 * No category is part of the key, so the same code and value under different categories count
	 * as one key. Null fields throw NullPointerException through Guava.
	 */
	public Channel_category_attribute_value_key(Channel_category_attribute_value attribute) {
		Preconditions.checkNotNull(attribute);
		Preconditions.checkNotNull(attribute.getAttribute_code());
		Preconditions.checkNotNull(attribute.getAttribute_value());
		this.attribute_code = attribute.getAttribute_code();
		this.attribute_value = attribute.getAttribute_value();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Channel_category_attribute_value_key)) {
			return false;
		}
		Channel_category_attribute_value_key ext = Channel_category_attribute_value_key.class.cast(obj);

		return Objects.equals(ext.attribute_code, this.attribute_code)
				&& Objects.equals(ext.attribute_value, this.attribute_value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(attribute_code, attribute_value);
	}
}
