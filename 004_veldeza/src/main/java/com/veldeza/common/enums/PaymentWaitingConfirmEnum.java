/*
 * Maps the two waiting_confirm states to the integers stored in that column, read through getCode.
 */
package com.veldeza.common.enums;

/**
 * Values of payment_transaction.waiting_confirm.
 */
public enum PaymentWaitingConfirmEnum {
	NOT_NEEDED(0),
	WAITING(1);

	private final Integer code;

	PaymentWaitingConfirmEnum(Integer code) {
		this.code = code;
	}

	public Integer getCode() {
		return code;
	}
}
