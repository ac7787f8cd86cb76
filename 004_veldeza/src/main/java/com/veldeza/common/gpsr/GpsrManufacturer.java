/*
 * Plain bean that Jackson writes with snake_case names, leaving out null fields and ignoring
 * unknown input properties, so partial manufacturer data loads without errors.
 */
package com.veldeza.common.gpsr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * Manufacturer contact of a product (GPSR); fromCatalog asks to take it from the product data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GpsrManufacturer {
	/**
	 * Written as company_name; the description is metadata for JSON schema tools and does not
	 * change the value.
	 */
	@JsonPropertyDescription("Company name")
	private String companyName;
	/**
	 * Snake case leaves digits alone, so the keys are street1 and street2, not street_1.
	 */
	private String street1;
	private String street2;
	/**
	 * Written as city_name, and postalCode likewise as postal_code.
	 */
	private String cityName;
	private String postalCode;
	private String province;
	private String country;
	private String email;
	private String phone;
	/**
	 * A primitive, so it is false when missing from input and is always written, since NON_NULL
	 * never drops it.
	 */
	private boolean fromCatalog;

	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public String getStreet1() {
		return street1;
	}
	public void setStreet1(String street1) {
		this.street1 = street1;
	}
	public String getStreet2() {
		return street2;
	}
	public void setStreet2(String street2) {
		this.street2 = street2;
	}
	public String getCityName() {
		return cityName;
	}
	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	public String getPostalCode() {
		return postalCode;
	}
	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}
	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public boolean isFromCatalog() {
		return fromCatalog;
	}
	public void setFromCatalog(boolean fromCatalog) {
		this.fromCatalog = fromCatalog;
	}
}
