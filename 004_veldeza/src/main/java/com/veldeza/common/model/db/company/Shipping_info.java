/*
 * Holds one courier shipment row for an order_head: a set of milestone dates, a status with its
 * date, a message class, code and content, and ten label strings. driver_info and tracking_history
 * are set from text and kept as parsed Jackson trees. driver_info gets an empty object on first
 * read and extractDriverInfoField reads single keys from it, while tracking_history can be null.
 * _getLabel reads a label by number, and resetInfo puts the shipment fields back to their initial
 * values.
 */
package com.veldeza.common.model.db.company;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.JsonColumns;
import com.veldeza.common.model.db.WithIdAndModified;
import com.veldeza.common.model.json.ShippingInfoDriverInfo;

import java.util.Date;
import javax.persistence.Transient;

/**
 * Shipment of an order at a courier: status dates, tracking and up to ten labels (format prefix and base64 content).
 */
public class Shipping_info implements CompanyTable, WithIdAndModified {

	/**
	 * These initial values matter: resetInfo writes back exactly these defaults, so a field added
	 * here needs a matching line there to keep a reset record equal to a fresh one. The defaults
	 * are "" for text, null for dates and tracking_history, "none" for status and message_class,
	 * and 0 for pending.
	 */
	private Long id = 0L;
	private Long order_head = 0L;
	private String code = "";
	private String tracking = "";
	private Date date_request = null;
	private Date date_accept = null;
	private Date date_pick = null;
	private Date date_delivery = null;
	private Date date_got_back = null;
	private Date date_cancel = null;
	private String status = "none";
	private Date status_date = null;
	private String message_class = "none";
	private String message_code = "";
	private String message_content = "";
	private Integer pending = 0;
	private String note = "";
	/**
	 * driver_info is an ObjectNode with a lazy empty fallback in its getter, while
	 * tracking_history is a plain JsonNode that getTracking_history returns as null when unset.
	 */
	private ObjectNode driver_info = null;
	private JsonNode tracking_history = null;
	/**
	 * Labels can be read by number through _getLabel, but there is no indexed setter, so writes go
	 * through setLabel1 to setLabel10.
	 */
	private String label1 = "";
	private String label2 = "";
	private String label3 = "";
	private String label4 = "";
	private String label5 = "";
	private String label6 = "";
	private String label7 = "";
	private String label8 = "";
	private String label9 = "";
	private String label10 = "";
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

	public Long getOrder_head() {
		return order_head;
	}

	public void setOrder_head(Long order_head) {
		this.order_head = order_head;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getTracking() {
		return tracking;
	}

	public void setTracking(String tracking) {
		this.tracking = tracking;
	}

	public Date getDate_request() {
		return date_request;
	}

	public void setDate_request(Date date_request) {
		this.date_request = date_request;
	}

	public Date getDate_accept() {
		return date_accept;
	}

	public void setDate_accept(Date date_accept) {
		this.date_accept = date_accept;
	}

	public Date getDate_pick() {
		return date_pick;
	}

	public void setDate_pick(Date date_pick) {
		this.date_pick = date_pick;
	}

	public Date getDate_delivery() {
		return date_delivery;
	}

	public void setDate_delivery(Date date_delivery) {
		this.date_delivery = date_delivery;
	}

	public Date getDate_got_back() {
		return date_got_back;
	}

	public void setDate_got_back(Date date_got_back) {
		this.date_got_back = date_got_back;
	}

	public Date getDate_cancel() {
		return date_cancel;
	}

	public void setDate_cancel(Date date_cancel) {
		this.date_cancel = date_cancel;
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

	public String getMessage_class() {
		return message_class;
	}

	public void setMessage_class(String message_class) {
		this.message_class = message_class;
	}

	public String getMessage_code() {
		return message_code;
	}

	public void setMessage_code(String message_code) {
		this.message_code = message_code;
	}

	public String getMessage_content() {
		return message_content;
	}

	public void setMessage_content(String message_content) {
		this.message_content = message_content;
	}

	public Integer getPending() {
		return pending;
	}

	public void setPending(Integer pending) {
		this.pending = pending;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public ObjectNode getDriver_info() {
		// Creates and stores an empty object on first access, so getDriver_info never returns null
		// and extractDriverInfoField can call get on it directly.
		if (driver_info == null) {
			driver_info = JsonNodeFactory.instance.objectNode();
		}
		return driver_info;
	}

	/** A field of driver_info as text, "" when it or driver_info is missing. */
	@Transient
	public String extractDriverInfoField(ShippingInfoDriverInfo.Property field) {
		// get returns null only when the key is absent, which maps to "". A present value goes
		// through asText, so the number 42 becomes "42", an explicit JSON null becomes the text
		// "null", and a nested object or array yields "", just like a missing key.
		JsonNode value = getDriver_info().get(field.getKey());
		return value == null ? "" : value.asText();
	}

	public void setDriver_info(String driver_info) {
		// Parsed with the label "shipping_info.driver_info" and the id held at call time; a null
		// result is replaced by an empty object on the next getDriver_info.
		this.driver_info = JsonColumns.parseObject(driver_info, "shipping_info.driver_info", getId());
	}

	public JsonNode getTracking_history() {
		return tracking_history;
	}

	public void setTracking_history(String tracking_history) {
		// Unlike driver_info, this uses parse with a null second argument and keeps any JsonNode;
		// resetInfo sets it back to null.
		this.tracking_history = JsonColumns.parse(tracking_history, null, "shipping_info.tracking_history", getId());
	}

	public String getLabel1() {
		return label1;
	}

	public void setLabel1(String label1) {
		this.label1 = label1;
	}

	public String getLabel2() {
		return label2;
	}

	public void setLabel2(String label2) {
		this.label2 = label2;
	}

	public String getLabel3() {
		return label3;
	}

	public void setLabel3(String label3) {
		this.label3 = label3;
	}

	public String getLabel4() {
		return label4;
	}

	public void setLabel4(String label4) {
		this.label4 = label4;
	}

	public String getLabel5() {
		return label5;
	}

	public void setLabel5(String label5) {
		this.label5 = label5;
	}

	public String getLabel6() {
		return label6;
	}

	public void setLabel6(String label6) {
		this.label6 = label6;
	}

	public String getLabel7() {
		return label7;
	}

	public void setLabel7(String label7) {
		this.label7 = label7;
	}

	public String getLabel8() {
		return label8;
	}

	public void setLabel8(String label8) {
		this.label8 = label8;
	}

	public String getLabel9() {
		return label9;
	}

	public void setLabel9(String label9) {
		this.label9 = label9;
	}

	public String getLabel10() {
		return label10;
	}

	public void setLabel10(String label10) {
		this.label10 = label10;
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
	 * Label number i (1 to 10), or null for any other number.
	 */
	@Transient
	public String _getLabel(int i) {
		// Direct index to field: _getLabel(1) is label1 and _getLabel(10) is label10. 0, 11 and
		// negatives return null, whereas an unused slot in range returns "".
		switch (i) {
			case 1: return label1;
			case 2: return label2;
			case 3: return label3;
			case 4: return label4;
			case 5: return label5;
			case 6: return label6;
			case 7: return label7;
			case 8: return label8;
			case 9: return label9;
			case 10: return label10;
			default: return null;
		}
	}

	/**
	 * Clears the shipment data so the record can be requested again; id, order_head, note,
	 * driver_info, created and modified are kept.
	 */
	@Transient
	public void resetInfo() {
		// Each assignment restores the field's initialiser value, so after resetInfo the shipment
		// fields match those of a new Shipping_info.
		code = "";
		tracking = "";
		date_request = null;
		date_accept = null;
		date_pick = null;
		date_delivery = null;
		date_got_back = null;
		date_cancel = null;
		status = "none";
		status_date = null;
		message_class = "none";
		message_code = "";
		message_content = "";
		pending = 0;
		tracking_history = null;
		label1 = "";
		label2 = "";
		label3 = "";
		label4 = "";
		label5 = "";
		label6 = "";
		label7 = "";
		label8 = "";
		label9 = "";
		label10 = "";
	}
}
