/*
 * Translates BigBuy tracking status text into constants carrying the local order head status, the
 * supplier status and a final flag, with Jackson using the code text for both reading and writing.
 */
package com.veldeza.supplier.bigbuy.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum TrackingStatusEnum {
	DELIVERED("ENTREGA EFECTUADA","sent","shipped",true),
	/**
	 * The only non-final constant (accepted/accepted). Its code is IN TRANSIT, so fromCode("in
	 * transit") returns this constant rather than IN_TRANSIT.
	 */
	BEING_DELIVERED("IN TRANSIT","accepted","accepted",false),
	PROBLEM_WITH_SHIPPING ("","sent","shipped",true),
	OTHER_PROBLEMS ("","sent","shipped",true),
	READY_TO_SEND("","sent","shipped",true),
	IN_TRANSIT("","sent","shipped",true);
	
	private final static Logger logger = LoggerFactory.getLogger(TrackingStatusEnum.class);
	
	private final String code;
	private final String order_head_status;
	private final String order_head_supplier_status;
	private final boolean is_final;
	
	private TrackingStatusEnum(String code, String oh_status, String ohs_status, boolean is_final) {
		this.code = code;
		this.order_head_status = oh_status;
		this.order_head_supplier_status = ohs_status;
		this.is_final = is_final;
	}

	@JsonValue
	public String getCode() {
		return code;
	}

	@JsonCreator
	public static TrackingStatusEnum fromCode(String c) {
		for (TrackingStatusEnum e : values()) {
			if (e.code.toString().compareToIgnoreCase(c) == 0)
				return e;
		}

		logger.error("BigBuy tracking status unknown '{}'", c);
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
