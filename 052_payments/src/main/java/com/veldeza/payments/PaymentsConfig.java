/*
 * Holds the PayPal and Stripe settings read from properties through @Value. It has no setters, so
 * the values are fixed once Spring injects them.
 */
package com.veldeza.payments;

import org.springframework.beans.factory.annotation.Value;

public class PaymentsConfig {
	/**
	 * None of the placeholders has a default, so a missing key makes bean creation fail when the
	 * lazy bean is first requested.
	 */
	@Value("${paypal.mode}")
	private String paypalMode;

	@Value("${paypal.clientid}")
	private String paypalClientId;

	@Value("${paypal.clientsecret}")
	private String paypalClientSecret;

	@Value("${paypal.clientBaseUrl}")
	private String paypalClientRedirect;

	@Value("${paypal.systemBaseUrl}")
	private String paypalWebRedirect;

	/**
	 * Spring converts the property text to an Integer, so non-numeric text fails injection.
	 */
	@Value("${paypal.nDaysSinceLastPayment}")
	private Integer paypalNDaysSinceLastPayment;

	@Value("${stripe.public_key}")
	private String stripePublicKey;

	@Value("${stripe.secret_key}")
	private String stripeSecretKey;

	@Value("${stripe.redirect}")
	private String stripeRedirect;

	
	public String getPaypalMode() {
		return paypalMode;
	}

	public String getPaypalClientId() {
		return paypalClientId;
	}

	public String getPaypalClientSecret() {
		return paypalClientSecret;
	}

	public String getPaypalClientRedirect() {
		return paypalClientRedirect;
	}

	public String getPaypalWebRedirect() {
		return paypalWebRedirect;
	}

	public Integer getPaypalNDaysSinceLastPayment() {
		return paypalNDaysSinceLastPayment;
	}

	public String getStripeSecretKey() {
		return stripeSecretKey;
	}

	public String getStripePublicKey() {
		return stripePublicKey;
	}

	public String getStripeRedirect() {
		return stripeRedirect;
	}

}
