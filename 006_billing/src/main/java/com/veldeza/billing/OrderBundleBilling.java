/*
 * Carries one order's head, rows, billing record, extra computed values and shop name, and records
 * billing status changes. buildBillingInfo creates a fresh billing record. The message setters
 * change that record's message fields, and setting a message also adds a history entry through a
 * driver-info wrapper. The billing record must be set or built before the message, history or
 * driver-info methods are called, since each reads billing_info directly.
 */
package com.veldeza.billing;

import com.veldeza.common.model.db.company.Billing_info;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.json.BillingInfoDriverInfo;
import com.veldeza.common.model.json.HistoryRecord;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderBundleBilling {
	private static final Logger logger = LoggerFactory.getLogger(OrderBundleBilling.class);
	
	public Order_head order_head;
	public List<Order_row> order_rows;
	public Billing_info billing_info;
	public Map<String, String> computed_fields;
	public String shopName;

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public Map<String, String> getComputed_fields() {
		return computed_fields;
	}

	public void setComputed_fields(Map<String, String> computed_fields) {
		this.computed_fields = computed_fields;
	}

	public Order_head getOrder_head() {
		return order_head;
	}

	public void setOrder_head(Order_head order_head) {
		this.order_head = order_head;
	}

	public List<Order_row> getOrder_rows() {
		return order_rows;
	}

	public void setOrder_rows(List<Order_row> order_rows) {
		this.order_rows = order_rows;
	}

	public Billing_info getBilling_info() {
		return billing_info;
	}

	public void setBilling_info(Billing_info billing_info) {
		this.billing_info = billing_info;
	}

	/**
	 * Replaces any billing record already held with a new one, stamped with the current time and
	 * with driver info set to an empty JSON object, and returns it.
	 */
	public Billing_info buildBillingInfo() {
		billing_info = new Billing_info();
		billing_info.setCreated(new Date());
		billing_info.setDriver_info("{}");
		
		return billing_info;
	}
	
	/**
	 * The description joins document id and status with commas and appends the comment only when
	 * it is not blank; for example, id 42, status ok and comment x give "42,ok,x". Any exception
	 * is logged rather than thrown, so the caller's billing flow carries on.
	 */
	public void logHistorySupplier(HistoryRecord.Action action, String comment) {
		try {
			HistoryRecord<Billing_info> historyRecord = new HistoryRecord<>();
			historyRecord.setAction(action);
			historyRecord.setDateUTC(new Date());
			historyRecord.setCurrentObject(billing_info);
			String description = billing_info.getDocument_id() + "," + billing_info.getStatus();
			if(StringUtils.isNotBlank(comment)) {
				description = description + "," + comment;
			}
			historyRecord.setDescription(description);
			
			this.getDriverInfo().addHistoryDriver(historyRecord);
		} catch (Exception e) {
			logger.error("error logging history for billing_info {}", billing_info.getId(), e);
		}
	}
	
	/**
	 * Builds a new wrapper from the stored driver-info string on every call.
	 */
	public BillingInfoDriverInfo getDriverInfo() {
		return new BillingInfoDriverInfo(billing_info.getDriver_info());
	}
	
	/**
	 * The local variable shadows the field but refers to the same record; every call also adds an
	 * ERROR history entry without a comment.
	 */
	public void setBillingInfoMessage(String message_class, String message_code, String message_content) {
		Billing_info billing_info = getBilling_info();
		billing_info.setMessage_class(message_class);
		billing_info.setMessage_code(message_code);
		billing_info.setMessage_content(message_content);
		logHistorySupplier(HistoryRecord.Action.ERROR, null);
	}
	
	/**
	 * Clears content and code and sets the class to "none"; unlike setBillingInfoMessage, this
	 * adds no history entry.
	 */
	public void resetBillingInfoMessage() {
		Billing_info billingInfo = getBilling_info();
		billingInfo.setMessage_content("");
		billingInfo.setMessage_code("");
		billingInfo.setMessage_class("none");
	}
}
