/*
 * Pluggable check on a payment method, with an error message for methods that fail it.
 */
package com.veldeza.payments;

public interface ISrPaymentMethodValidationPolicy {

	/**
	 * By default this ignores the flag and delegates to isValid(paymentMethod).
	 */
	default public boolean isValid(ISrPaymentMethod paymentMethod, boolean ignoreEffectiveDate) {
		return this.isValid(paymentMethod);
	}

	public boolean isValid(ISrPaymentMethod paymentMethod);

	public String getErrorMessage(ISrPaymentMethod srPaymentMethod);

}
