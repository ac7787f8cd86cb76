package com.veldeza.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One filter of a Pagination: property (column, or the condition for "custom"), operator, value,
 * and optional table and db used to qualify the column.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Filter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String property;
	private String operator;
	private Object value;
	private String table;
	private String db;
	// true only where server code wrote the SQL of a "custom" or "customValue" filter; a request
	// cannot set it
	@JsonIgnore
	private boolean serverCondition;

	/**
	 * Filter on property being one of values.
	 */
	public static Filter ofPropertyIn(String property, List<String> values) {
		Filter f = new Filter();
		f.setOperator("in");
		f.setProperty(property);
		f.setValue(values);
		return f;
	}

	/**
	 * Filter added as the given SQL condition, its named parameters taken from args.
	 */
	public static Filter custom(String condition, Map<String, ?> args) {
		Filter f = new Filter();
		f.setOperator("custom");
		f.setProperty(condition);
		f.setValue(args);
		return f.serverCondition();
	}

	/**
	 * Marks the SQL of this "custom" or "customValue" filter as written by server code.
	 */
	public Filter serverCondition() {
		this.serverCondition = true;
		return this;
	}

	public boolean isServerCondition() {
		return serverCondition;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getDb() {
		return db;
	}

	public void setDb(String db) {
		this.db = db;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(Filter.class).add("property", property).add("operator", operator).add("value", value).add("table", table).add("db", db).toString();
	}
}
