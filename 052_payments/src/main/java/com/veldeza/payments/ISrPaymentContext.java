/*
 * Describes the payer and the payment method used when charging.
 */
package com.veldeza.payments;

import com.veldeza.payments.enums.SrPaymentMethodEnum;

public interface ISrPaymentContext {

	public String getPayerIdentifier();

	public String getPayerEmail();

	public String getPayerName();

	public String getPaymentMethodIdentifier();

	public SrPaymentMethodEnum getPaymentMethodType();
	
	/**
	 * Returns null by default, so callers must handle a context that has no resolved payment
	 * method.
	 */
	public default ISrPaymentMethod getPaymentMethod() {
		return null;
	}

}
