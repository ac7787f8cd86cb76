/*
 * Jackson-mapped shipper entry whose courier is derived from the shipper code instead of being
 * read from JSON. Null fields are left out when serialized, and unknown JSON keys are ignored.
 */
package com.veldeza.supplier.esprinet.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldeza.supplier.zeliatech.enums.CourierEnum;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EsprinetShipper {
	
	/**
	 * Kept out of JSON; setShipperCode recomputes it on every assignment, so a value set through
	 * setCourier only holds until the code is set again.
	 */
	@JsonIgnore
	private CourierEnum courier;
	private String shipperCode;
	private String shipperDescription;
	/**
	 * Bound to the JSON key default, which cannot be a Java field name.
	 */
	@JsonProperty("default")
	private Boolean isDefault;
	
	@JsonIgnoreProperties
	public CourierEnum getCourier() {
		return courier;
	}
	
	@JsonIgnoreProperties
	public void setCourier(CourierEnum courier) {
		this.courier = courier;
	}

	public String getShipperCode() {
		return shipperCode;
	}

	public void setShipperCode(String shipperCode) {
		this.shipperCode = shipperCode;
		this.courier = CourierEnum.fromCode(shipperCode);
	}

	public String getShipperDescription() {
		return shipperDescription;
	}

	public void setShipperDescription(String shipperDescription) {
		this.shipperDescription = shipperDescription;
	}

	public Boolean getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(Boolean isDefault) {
		this.isDefault = isDefault;
	}

	

}
