package com.veldeza.payments.paypal.enums;

import com.veldeza.payments.exceptions.PaymentException;

/**
 * Enum class used by SR DB-MASTER to check the status of a subscription through the response from the PayPal APIs
 */
public enum PayPalSubscriptionStatusEnum  {

	/**
	 * subscription has not yet been approved by the buyer
	 */
	APPROVAL_PENDING,
	/**
	 * subscription has been approved by the buyer but has not yet started
	 */
	APPROVED,
	/**
	 * subscription is active
	 */
	ACTIVE,
	/**
	 * subscription is suspended
	 */
	SUSPENDED,
	/**
	 * subscription has been cancelled
	 */
	CANCELLED,
	/**
	 * subscription has expired
	 */
	EXPIRED;

	/**
	 * returns an object of the enum class based on the string
	 * @param val
	 * @return
	 * @throws PaymentException
	 */
	public static PayPalSubscriptionStatusEnum fromString(String val) throws PaymentException {

		// Matches the constant name case-insensitively, so "active" and "ACTIVE" both resolve to
		// ACTIVE.
		for (PayPalSubscriptionStatusEnum e: PayPalSubscriptionStatusEnum.values()) {

			if (e.toString().equalsIgnoreCase(val)) {
				return e;
			}
		}

		// Unknown or null input yields null rather than throwing, so callers must check the result
		// before use.
		return null;
	}
}
