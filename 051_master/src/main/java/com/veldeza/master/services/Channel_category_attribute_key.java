/*
 * Identifies a channel category attribute by its category id and attribute code for lookups in
 * hash maps. Equality and hashCode both use exactly these two fields, so two attribute objects
 * with different ids compare equal when the pair matches.
 */
package com.veldeza.master.services;

import com.google.common.base.Preconditions;
import com.veldeza.common.model.db.master.Channel_category_attribute;

import java.util.Objects;

public class Channel_category_attribute_key {
	private final String category_id;
	private final String attribute_code;

	/**
	 * Both fields must be non-null, or Guava throws NullPointerException; that is why the
	 * null-safe comparison in equals never sees nulls.
	 */
	public Channel_category_attribute_key(Channel_category_attribute attribute) {
		Preconditions.checkNotNull(attribute);
		Preconditions.checkNotNull(attribute.getCategory_id());
		Preconditions.checkNotNull(attribute.getAttribute_code());
		this.category_id = attribute.getCategory_id();
		this.attribute_code = attribute.getAttribute_code();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Channel_category_attribute_key)) {
			return false;
		}
		Channel_category_attribute_key ext = Channel_category_attribute_key.class.cast(obj);

		return Objects.equals(ext.category_id, this.category_id)
				&& Objects.equals(ext.attribute_code, this.attribute_code);
	}

	@Override
	public int hashCode() {
		return Objects.hash(category_id, attribute_code);
	}
}
