/*
 * Pairs each contact property the code writes with its external snake_case name. Use getKey when
 * building property maps, because the camelCase constant names differ from those keys.
 */
package com.veldeza.common.enums;

/**
 * Hubspot contact properties written by the application; the key is the Hubspot internal name.
 */
public enum HubspotPropertyEnum {
	statusApp("status_app"),
	deactivateReactivate("deactivate_reactivate"),
	paymentMethod("payment_method"),
	companyId("company_id"),
	serverHostname("server_hostname"),
	quotationCode("quotation_code"),
	partner("partner"),
	isSupplier("is_supplier"),
	isSupplierAndReseller("is_supplier_and_reseller"),
	hasECommerce("has_ecommerce"),
	hasB2BCatalogs("has_b2b_catalogs"),
	hasActiveMarketplaces("has_active_marketplaces"),
	dateActivationDemo("date_activation_demo"),
	dateActivationFull("date_activation_full"),
	consensusMarketing("consensus_marketing"),
	appago("appago"),
	accountRegistrationKey("account_registration_key");

	private final String key;

	HubspotPropertyEnum(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
