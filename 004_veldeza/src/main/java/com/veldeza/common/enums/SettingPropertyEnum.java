/*
 * Supplies the kebab-case fragment that ends every setting key built by
 * SettingTypeEnum.buildPropertyKey, one fixed fragment per constant.
 */
package com.veldeza.common.enums;

/**
 * Properties of a definition setting section; the key is the JSON name in CompanySupplierDefinitionProperties.
 */
public enum SettingPropertyEnum {
	NAME("name"),
	EMAIL("email"),
	PHONE("phone"),
	TAXCODE("taxcode"),
	/**
	 * Keys may contain hyphens, which are also the separator in built keys. A built key therefore
	 * can't be split back on "-" alone: VAT_NUMBER in section general ends in -general-vat-number.
	 */
	VAT_NUMBER("vat-number"),
	ADDRESS("address"),
	CITY("city"),
	PROVINCE("province"),
	ZIPCODE("zipcode"),
	COUNTRY("country"),
	PEC("pec"),
	DESTINATION_CODE("destination-code"),
	AUTOMATIC_MANAGEMENT("automatic-management"),
	SKU_PREFIX("sku-prefix"),
	SERVER("server"),
	TOKEN("token"),
	AUTHORIZED("authorized"),
	DESCRIPTION("description"),
	CODE("code"),
	EXCLUDE_BILLED("exclude-billed"),
	API_KEY("api-key"),
	PASSWORD("password"),
	REFERENCE("reference"),
	NUMERATION("numeration"),
	USERNAME("username"),
	CONTEXT("context"),
	USE_CUSTOM_SHIPPERS("use-custom-shippers"),
	CUSTOM_SHIPPERS("custom-shippers"),
	CUSTOMER_CODE("customer-code"),
	PORT("port"),
	REMOTE_PATH("remote-path"),
	DELIVERY_MODE("delivery-mode"),
	SHIPPING_SPEED_CATEGORY("shipping-speed-category"),
	EXTRA_INFO("extra-info"),
	PASSIVE("passive"),
	COMPANY("company"),
	COURIER_CODE("courier-code"),
	PAYMENT_METHOD("payment-method");

	private final String key;

	SettingPropertyEnum(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
