package com.veldeza.common.export;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One column of an export profile: the SQL field, its header, and the length, padding, default
 * value and value operations applied to each exported value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExportProfileField {

	/**
	 * Fields computed after the query (profit/loss of orders) instead of read from a column; the
	 * profile field's "field" holds the constant name.
	 */
	public enum ElaboratedFieldTypeEnum {
		/**
		 * Constant names are matched against the profile's field text, so renaming one breaks
		 * saved profiles that use it.
		 */
		_TOTAL_COST_,
		_REVENUE_,
		_CALC_PROFIT_,
		_PROFIT_LOSS_PERCENT_,
		_HEAD_TOTAL_COST_,
		_HEAD_REVENUE_,
		_HEAD_CALC_PROFIT_,
		_HEAD_PROFIT_LOSS_PERCENT_
	}

	private String id;

	private String field;

	private String fieldName;

	private String header;

	/**
	 * Boxed, so a profile without a length reads as null rather than zero.
	 */
	private Integer length;

	private String defaultValue;

	/**
	 * A String, not a char, as held in the profile JSON.
	 */
	private String paddingChar;

	private String paddingAlign;

	/**
	 * Not initialised: null when the profile lists no operations, so callers see null rather than
	 * an empty list.
	 */
	private List<ExportProfileFieldOperation> operations;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public Integer getLength() {
		return length;
	}

	public void setLength(Integer length) {
		this.length = length;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getPaddingChar() {
		return paddingChar;
	}

	public void setPaddingChar(String paddingChar) {
		this.paddingChar = paddingChar;
	}

	public String getPaddingAlign() {
		return paddingAlign;
	}

	public void setPaddingAlign(String paddingAlign) {
		this.paddingAlign = paddingAlign;
	}

	public List<ExportProfileFieldOperation> getOperations() {
		return operations;
	}

	public void setOperations(List<ExportProfileFieldOperation> operations) {
		this.operations = operations;
	}
}
