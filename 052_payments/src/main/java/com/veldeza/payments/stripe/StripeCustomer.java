/*
 * Adapts a Stripe Customer to the gateway-neutral SrCustomer by copying id, email, description,
 * name and phone.
 */
package com.veldeza.payments.stripe;

import com.veldeza.payments.SrCustomer;
import com.stripe.model.Customer;

class StripeCustomer extends SrCustomer<Customer> {

	public StripeCustomer(Customer stripeCustomer) {
		super(stripeCustomer);
		
		setId(stripeCustomer.getId());
		setEmail(stripeCustomer.getEmail());
		setDescription(stripeCustomer.getDescription());
		setName(stripeCustomer.getName());
		setPhone(stripeCustomer.getPhone());
	}

	/**
	 * The wrapped customer is rendered as its Stripe JSON.
	 */
	@Override
	protected String objToString(Customer object) {
		return object.toJson();
	}
}
