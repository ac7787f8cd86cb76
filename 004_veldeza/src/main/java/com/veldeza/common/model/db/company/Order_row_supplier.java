/*
 * Holds one supplier order item as a mutable bean whose properties mirror table columns, each read
 * and written by a plain getter and setter except driver_info. driver_info is parsed from text by
 * its setter through JsonColumns, which receives the column name and current id. Its getter
 * creates an empty object on first read when nothing is stored, and keeps that object for later
 * calls.
 */
package com.veldeza.common.model.db.company;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.JsonColumns;
import com.veldeza.common.model.db.WithIdAndModified;

import java.util.Date;

/**
 * Item of a supplier order: the order_row it comes from, supplier sku and warehouse, quantities and status.
 */
public class Order_row_supplier implements CompanyTable, WithIdAndModified {

	private Long id = 0L;
	private Long order_head_supplier = 0L;
	private Long order_row = 0L;
	private String sku = "";
	private String warehouse = "";
	private Integer quantity = 0;
	private Integer quantity_confirmed = 0;
	/**
	 * Starts as the string none rather than empty like the other text columns, so a new row
	 * carries that status until setStatus is called.
	 */
	private String status = "none";
	private Date status_date = null;
	private Date transmission_date = null;
	private String note = "";
	private ObjectNode driver_info = null;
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

	public Long getOrder_head_supplier() {
		return order_head_supplier;
	}

	public void setOrder_head_supplier(Long order_head_supplier) {
		this.order_head_supplier = order_head_supplier;
	}

	public Long getOrder_row() {
		return order_row;
	}

	public void setOrder_row(Long order_row) {
		this.order_row = order_row;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getWarehouse() {
		return warehouse;
	}

	public void setWarehouse(String warehouse) {
		this.warehouse = warehouse;
	}

	public Integer getQuantity() {
		return quantity;
	}

	public void setQuantity(Integer quantity) {
		this.quantity = quantity;
	}

	public Integer getQuantity_confirmed() {
		return quantity_confirmed;
	}

	public void setQuantity_confirmed(Integer quantity_confirmed) {
		this.quantity_confirmed = quantity_confirmed;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getStatus_date() {
		return status_date;
	}

	public void setStatus_date(Date status_date) {
		this.status_date = status_date;
	}

	public Date getTransmission_date() {
		return transmission_date;
	}

	public void setTransmission_date(Date transmission_date) {
		this.transmission_date = transmission_date;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public ObjectNode getDriver_info() {
		// Lazily stores an empty object when nothing was set or parsing left null, so callers
		// always get a node and edits to it stay on this row.
		if (driver_info == null) {
			driver_info = JsonNodeFactory.instance.objectNode();
		}
		return driver_info;
	}

	public void setDriver_info(String driver_info) {
		// Reads getId() at call time, so setId should come first for the id passed along to be the
		// row's own rather than the default 0.
		this.driver_info = JsonColumns.parseObject(driver_info, "order_row_supplier.driver_info", getId());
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
}
