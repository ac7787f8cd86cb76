package com.veldeza.common.export;

/**
 * Metadata of one exported column, read from the result set: label, SQL type name and code.
 */
public class SQLColumn {

	private String name;

	private Boolean autoIncrement;

	private String type;

	/**
	 * Holds the numeric JDBC type code, while type holds the database's own type name. Compare on
	 * the code to stay independent of the database.
	 */
	private Integer typeCode;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getAutoIncrement() {
		return autoIncrement;
	}

	public void setAutoIncrement(Boolean autoIncrement) {
		this.autoIncrement = autoIncrement;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(Integer typeCode) {
		this.typeCode = typeCode;
	}
}
