/*
 * Lists the supported payment gateways, ties each one to the fully qualified name of its gateway
 * class, and resolves a gateway from its constant name.
 */
package com.veldeza.payments.enums;

import com.veldeza.payments.exceptions.PaymentException;
import com.veldeza.payments.paypal.PayPalGateway;
import com.veldeza.payments.stripe.StripeGateway;

public enum PaymentGatewayEnum {
	
STRIPE(StripeGateway.class.getName()), PAYPAL(PayPalGateway.class.getName());
	
	private final String concreteClassName;
	
	PaymentGatewayEnum(String className) {
		this.concreteClassName = className;
	}
	
	public String getConcreteClassName() {
		return this.concreteClassName;
	}
	
	/**
	 * Matches the constant name ignoring case, so "stripe" gives STRIPE; a null or unknown value
	 * throws PaymentException.
	 */
	public static PaymentGatewayEnum fromString(String val) throws PaymentException {
		
		for (PaymentGatewayEnum e : PaymentGatewayEnum.values()) {
			if (e.toString().equalsIgnoreCase(val)) {
				return e;
			}

		}
		
		throw new PaymentException("PAYMENT_GATEWAY_ERROR","payments_error",val+" not found!");
	}

}
