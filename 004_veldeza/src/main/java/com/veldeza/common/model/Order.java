/*
 * Sort entry bound from JSON, with unknown keys ignored. Both fields start as null and are stored
 * as given, so any check of the property name, or of the direction being ASC or DESC, is left to
 * the code that reads them.
 */
package com.veldeza.common.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.MoreObjects;

import java.io.Serializable;

/**
 * One sort entry of a Pagination: property and direction (ASC or DESC).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Order implements Serializable {

	private static final long serialVersionUID = 1L;

	private String property;
	private String direction;

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(Order.class).add("property", property).add("direction", direction).toString();
	}
}
