/*
 * Exposes a Stripe customer and payment method through the gateway-neutral ISrPaymentContext.
 * Instances come from build, which wraps both Stripe objects; the getters read from those
 * wrappers.
 */
package com.veldeza.payments.stripe;

import com.veldeza.payments.ISrPaymentContext;
import com.veldeza.payments.ISrPaymentMethod;
import com.veldeza.payments.enums.SrPaymentMethodEnum;
import com.stripe.model.Customer;
import com.stripe.model.PaymentMethod;

class StripePaymentContext implements ISrPaymentContext {
	private StripeCustomer customer;
	private StripePaymentMethod paymentMethod;
	
	/**
	 * Each string getter catches any exception, including one from a null field, and reports "not
	 * available" instead of failing.
	 */
	@Override
	public String getPayerIdentifier() {
		try {
			return customer.getId();
		} catch (Exception ex) {
			return "not available";
		}
	}

	@Override
	public String getPayerEmail() {
		try {
			return customer.getEmail();
		} catch (Exception ex) {
			return "not available";
		}
	}

	@Override
	public String getPayerName() {
		try {
			return customer.getName();
		} catch (Exception ex) {
			return "not available";
		}
	}

	@Override
	public String getPaymentMethodIdentifier() {
		try {
			return paymentMethod.getIdentifier();
		} catch (Exception ex) {
			return "not available";
		}
	}

	/**
	 * The type getter falls back to null rather than to a placeholder string.
	 */
	@Override
	public SrPaymentMethodEnum getPaymentMethodType() {
		try {
			return paymentMethod.getType();
		} catch (Exception ex) {
			return null;
		}
	}

	@Override
	public ISrPaymentMethod getPaymentMethod() {
		return paymentMethod;
	}

	public static StripePaymentContext build(Customer customer, PaymentMethod paymentMethod) {
		// Both wrappers are built here, so an error from a null Stripe object comes up in build
		// rather than in the getters.
		StripePaymentContext obj = new StripePaymentContext();
		obj.customer = new StripeCustomer(customer);
		obj.paymentMethod = new StripePaymentMethod(paymentMethod);
				
		return obj;
	}
}
