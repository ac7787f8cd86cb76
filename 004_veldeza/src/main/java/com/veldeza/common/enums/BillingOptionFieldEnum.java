package com.veldeza.common.enums;

/**
 * Options a billing driver may manage; the names are stored in company_billing.extra_info.
 */
public enum BillingOptionFieldEnum {
	/**
	 * Renaming a constant changes the stored option name.
	 */
	excludeBilled,
	multipleDocuments,
	defaultVat,
	shippingVat,
	reference,
	numeration,
	createClient,
	resetNumeration,
	paymentMethod,
	sendEmail,
	sendEInvoice
}
