/*
 * Translates BigBuy order status text into constants carrying the local order head status, the
 * supplier status and whether the status is final. Jackson both reads and writes the status as its
 * code text, through fromCode and getCode.
 */
package com.veldeza.supplier.bigbuy.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum OrderStatusEnum {
	/**
	 * The only non-final constant, mapping to accepted/accepted; every other constant maps to
	 * sent/shipped and is final.
	 */
	REFUND_PAID("Pago reembolsado","accepted","accepted",false),
	SENT("Expedido","sent","shipped",true),
	DELIVERED("Entregado","sent","shipped",true),
	PROCESSING("En proceso","sent","shipped",true),
	PENDING_PAYMENT("","sent","shipped",true),
	PENDING_INVOICING("","sent","shipped",true),
	CANCELLED("","sent","shipped",true),
	PAYMENT_CANCELLED("","sent","shipped",true),
	PROCESSED("Procesado","sent","shipped",true),
	RETURNED("","sent","shipped",true),
	PARTIALLY_DELIVERED("","sent","shipped",true),
	PENDING_VALIDATION("","sent","shipped",true),
	PAYMENT_ISSUE("","sent","shipped",true),
	NOT_VISIBLE("","sent","shipped",true),
	PENDING_PAYPAL_VALIDATION("","sent","shipped",true);
	
	private final static Logger logger = LoggerFactory.getLogger(OrderStatusEnum.class);
	
	private final String code;
	private final String order_head_status;
	private final String order_head_supplier_status;
	private final boolean is_final;
	private OrderStatusEnum(String code, String oh_status, String ohs_status, boolean is_final) {
		this.code = code;
		this.order_head_status = oh_status;
		this.order_head_supplier_status = ohs_status;
		this.is_final = is_final;
	}
	
	@JsonValue
	public String getCode() {
		return code;
	}
	
	/**
	 * Compares the text case-insensitively against each code in declaration order, e.g.
	 * "procesado" gives PROCESSED; constants that share a code always resolve to the earliest one.
	 * Unknown text is logged and returns null.
	 */
	@JsonCreator
	public static OrderStatusEnum fromCode(String c) {
		for (OrderStatusEnum e : values()) {
			if (e.code.toString().compareToIgnoreCase(c) == 0)
				return e;
		}

		logger.error("BigBuy order status unknown '{}'", c);
		return null;
	}

	public String getOrder_head_status() {
		return order_head_status;
	}

	public String getOrder_head_supplier_status() {
		return order_head_supplier_status;
	}

	public boolean is_final() {
		return is_final;
	}
}
