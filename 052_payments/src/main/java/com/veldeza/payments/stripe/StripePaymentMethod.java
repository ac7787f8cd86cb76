/*
 * Adapts a Stripe PaymentMethod to SrPaymentMethod and maps its type through SrPaymentMethodEnum
 * for the Stripe gateway.
 */
package com.veldeza.payments.stripe;

import com.veldeza.payments.SrPaymentMethod;
import com.veldeza.payments.enums.PaymentGatewayEnum;
import com.veldeza.payments.enums.SrPaymentMethodEnum;
import com.stripe.model.PaymentMethod;

class StripePaymentMethod extends SrPaymentMethod<PaymentMethod> {

	public StripePaymentMethod(PaymentMethod object) {
		super(object);
		
		setId(object.getId());
		// Status is always blank, and the Stripe id serves as both id and identifier.
		setStatus("");
		setType(SrPaymentMethodEnum.fromMethod(object.getType(), PaymentGatewayEnum.STRIPE));
		setIdentifier(object.getId());
		// Without card details, funding and brand become empty strings.
		setFunding(object.getCard()!=null?object.getCard().getFunding():"");
		setBrand(object.getCard()!=null?object.getCard().getBrand():"");
	}

	@Override
	protected String objToString(PaymentMethod object) {
		return object.toJson();
	}

}
