/*
 * Bean for a company's supplier row with two JSON columns parsed on set through JsonColumns:
 * definition falls back to an empty array and extra_info to an empty object. extra_info can also
 * be handled as a CompanySupplierExtraInfo. The no-argument extraInfoAsPOJO converts the stored
 * tree into a new object on each call. The one-argument form converts an object back and replaces
 * the stored tree.
 */
package com.veldeza.common.model.db.company;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.JsonColumns;
import com.veldeza.common.model.db.WithIdAndModified;
import com.veldeza.common.model.json.CompanySupplierExtraInfo;
import com.veldeza.common.model.json.SupplierOptions;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplier configured by a company; definition holds the setting entries, extra_info the CompanySupplierExtraInfo.
 */
public class Company_supplier implements CompanyTable, WithIdAndModified {

	private static final Logger logger = LoggerFactory.getLogger(Company_supplier.class);

	/**
	 * Values of the status column.
	 */
	public enum STATUS {
		active, disabled
	}

	private Long id = 0L;
	private Long supplier = 0L;
	private String code = "";
	private String name = "";
	private String email = "";
	private String phone = "";
	private String country = "";
	/**
	 * Starts as "active", the text of STATUS.active. setStatus stores any text as given, with no
	 * check against STATUS.
	 */
	private String status = STATUS.active.toString();
	private JsonNode definition = null;
	private ObjectNode extra_info = null;
	private Date created = null;
	private Date modified = null;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public Long getSupplier() {
		return supplier;
	}

	public void setSupplier(Long supplier) {
		this.supplier = supplier;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public JsonNode getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		// Each call builds a new empty array as fallback, so rows never share one node. The id in
		// a parse error log is 0 if setId has not run yet.
		this.definition = JsonColumns.parse(definition, JsonNodeFactory.instance.arrayNode(), "company_supplier.definition", getId());
	}

	public ObjectNode getExtra_info() {
		// Created on first read and kept, so the conversion in extraInfoAsPOJO() always gets an
		// object, and edits to the returned node stay on this row.
		if (extra_info == null) {
			extra_info = JsonNodeFactory.instance.objectNode();
		}
		return extra_info;
	}

	public void setExtra_info(String extra_info) {
		this.extra_info = JsonColumns.parseObject(extra_info, "company_supplier.extra_info", getId());
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	@Override
	public Date getModified() {
		return modified;
	}

	@Override
	public void setModified(Date modified) {
		this.modified = modified;
	}

	/**
	 * Extra info as a POJO; a missing supplier options block is created, so callers can set options
	 * directly. Changes are kept only after extraInfoAsPOJO(CompanySupplierExtraInfo).
	 */
	public CompanySupplierExtraInfo extraInfoAsPOJO() {
		CompanySupplierExtraInfo ret = null;
		try {
			// Uses getExtra_info() rather than the field, so the conversion never starts from
			// null.
			ret = JsonColumns.MAPPER.convertValue(getExtra_info(), CompanySupplierExtraInfo.class);
		} catch (Exception ex) {
			logger.error("error parsing extra_info for company_supplier {}: {}", getId(), extra_info, ex);
		}
		// Covers a failed conversion: the caller gets an empty object instead of null.
		if (ret == null) {
			ret = new CompanySupplierExtraInfo();
		}
		// Runs on every call, including after a successful conversion whose JSON had no supplier
		// options.
		if (ret.getSupplierOptions() == null) {
			ret.setSupplierOptions(new SupplierOptions());
		}
		return ret;
	}

	public void extraInfoAsPOJO(CompanySupplierExtraInfo extraInfo) {
		try {
			// On failure the exception is logged and the earlier extra_info is kept unchanged.
			this.extra_info = JsonColumns.MAPPER.convertValue(extraInfo, ObjectNode.class);
		} catch (Exception ex) {
			logger.error("error converting extra_info for company_supplier {}: {}", getId(), extraInfo, ex);
		}
	}
}
