/*
 * Maps a gateway type to a new provider implementation that shares the injected PaymentsConfig.
 * The settings overload resolves the type through PaymentUtils.getGatewayType and then delegates
 * to the enum overload.
 */
package com.veldeza.payments;

import com.veldeza.common.model.json.SettingSubscription;
import com.veldeza.payments.enums.PaymentGatewayEnum;
import com.veldeza.payments.exceptions.PaymentException;
import com.veldeza.payments.paypal.PayPalGateway;
import com.veldeza.payments.stripe.StripeGateway;

public class PaymentGatewayFactory {

	private final PaymentsConfig paymentsConfig;

	public PaymentGatewayFactory(PaymentsConfig paymentsConfig) {
		this.paymentsConfig = paymentsConfig;
	}

	public IPaymentGateway getGateway(SettingSubscription sub) throws PaymentException {
		PaymentGatewayEnum gatewayType = PaymentUtils.getGatewayType(sub);
		return getGateway(gatewayType);
	}

	/**
	 * Builds a fresh instance on every call, with no caching. A null or any other value throws
	 * UnsupportedOperationException, which is unchecked and is not the declared PaymentException.
	 */
	public IPaymentGateway getGateway(PaymentGatewayEnum gateway) throws PaymentException {
		if (gateway == PaymentGatewayEnum.PAYPAL) {
			return new PayPalGateway(paymentsConfig);
		} else if (gateway == PaymentGatewayEnum.STRIPE) {
			return new StripeGateway(paymentsConfig);
		} else {
			throw new UnsupportedOperationException("unable to create IPaymentGateway for " + gateway);
		}
	}

}
