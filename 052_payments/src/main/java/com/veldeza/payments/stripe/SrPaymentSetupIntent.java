/*
 * Wraps a Stripe SetupIntent and stores its JSON form in the inherited json field.
 */
package com.veldeza.payments.stripe;

import com.veldeza.payments.SrPaymentWrp;
import com.stripe.model.SetupIntent;

public class SrPaymentSetupIntent extends SrPaymentWrp<SetupIntent> {

	public SrPaymentSetupIntent(SetupIntent object) {
		super(object);
		this.json = object.toJson();
	}

}
