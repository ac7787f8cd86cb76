/*
 * Each external status carries the status strings to write on the order head and on the supplier
 * order head. It also carries a final flag, which is true only for SHIPPED, CANCELLED and
 * REFUNDED.
 */
package com.veldeza.common.enums;

/**
 * Scaboo order statuses with the order_head and order_head_supplier statuses they map to.
 */
public enum ScabooOrderStatusEnum {
	WAITING("WAITING", "standby", "pending", false),
	CONFIRMED("CONFIRMED", "accepted", "accepted", false),
	/**
	 * Shares its local statuses with CONFIRMED, just as REFUNDED shares them with CANCELLED, so a
	 * local status can't be mapped back to a single constant.
	 */
	PAYMENT_RECEIVED("PAYMENT_RECEIVED", "accepted", "accepted", false),
	SHIPPED("SHIPPED", "sent", "shipped", true),
	CANCELLED("CANCELLED", "cancelled", "refused", true),
	REFUNDED("REFUNDED", "cancelled", "refused", true);

	private final String code;
	private final String order_head_status;
	private final String order_head_supplier_status;
	private final boolean _final;

	ScabooOrderStatusEnum(String code, String order_head_status, String order_head_supplier_status, boolean _final) {
		this.code = code;
		this.order_head_status = order_head_status;
		this.order_head_supplier_status = order_head_supplier_status;
		this._final = _final;
	}

	public String getCode() {
		return code;
	}

	public String getOrder_head_status() {
		return order_head_status;
	}

	public String getOrder_head_supplier_status() {
		return order_head_supplier_status;
	}

	public boolean is_final() {
		return _final;
	}

	/**
	 * Returns null for an unknown or null code.
	 */
	public static ScabooOrderStatusEnum fromCode(String code) {
		for (ScabooOrderStatusEnum s : values()) {
			// Case is ignored, so "shipped" returns SHIPPED; a null code never matches because
			// equalsIgnoreCase(null) is false.
			if (s.code.equalsIgnoreCase(code)) {
				return s;
			}
		}
		return null;
	}
}
