package com.veldeza.supplier.bigbuy.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Payment methods BigBuy accepts for an order, sent by their value.
 */
public enum PaymentMethodEnum {
	PAYPAL("paypal"),
	MONEYBOX("moneybox"),
	BANKWIRE("bankwire");

	private final static Logger logger = LoggerFactory.getLogger(PaymentMethodEnum.class);

	private final String value;

	private PaymentMethodEnum(String value) {
		this.value = value;
	}

	/**
	 * Sent to BigBuy by its lower-case value, for example "paypal".
	 */
	@JsonValue
	public String getValue() {
		return value;
	}

	/**
	 * Matching ignores case; unknown or null input logs and returns null.
	 */
	@JsonCreator
	public static PaymentMethodEnum fromValue(String v) {
		for (PaymentMethodEnum e : values()) {
			// equalsIgnoreCase(null) is false, so a null input falls through to the log and the
			// null return.
			if (e.value.equalsIgnoreCase(v))
				return e;
		}

		logger.error("BigBuy payment method unknown '{}'", v);
		return null;
	}
}
