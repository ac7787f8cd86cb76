/*
 * Jackson-mapped shipment tracking record: shipper code and description, a status code,
 * description and date, and tracking references. The courier is never read from or written to
 * JSON; it is derived from the shipper code whenever that code is set, including during
 * deserialization. Null fields are omitted on output, and unknown keys are skipped on input.
 */
package com.veldeza.supplier.esprinet.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.supplier.zeliatech.enums.CourierEnum;
import com.veldeza.supplier.zeliatech.enums.ShippingStatusCodeEnum;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EsprinetShippingInfo {
	
	/**
	 * Holds CourierEnum.fromCode of the latest shipper code; setCourier can replace it until
	 * setShipperCode runs again.
	 */
	@JsonIgnore
	private CourierEnum courier;
	private String shipperCode;
	private String shipperDescription;

	private ShippingStatusCodeEnum shippingStatusCode;
	private String shippingStatusDescription;
	/**
	 * Read and written through Jackson's Date handling, so its JSON form depends on how the mapper
	 * is configured.
	 */
	private Date shippingStatusDate;
	private String trackingNumber;
	private String wayBill;
	private String carrierTrackingLink;
	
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
	/**
	 * Each call, including the ones Jackson makes, recomputes courier from the new code, which
	 * keeps the two fields in step.
	 */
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
	
	public ShippingStatusCodeEnum getShippingStatusCode() {
		return shippingStatusCode;
	}

	public void setShippingStatusCode(ShippingStatusCodeEnum shippingStatusCode) {
		this.shippingStatusCode = shippingStatusCode;
	}

	public String getShippingStatusDescription() {
		return shippingStatusDescription;
	}
	public void setShippingStatusDescription(String shippingStatusDescription) {
		this.shippingStatusDescription = shippingStatusDescription;
	}
	public Date getShippingStatusDate() {
		return shippingStatusDate;
	}
	public void setShippingStatusDate(Date shippingStatusDate) {
		this.shippingStatusDate = shippingStatusDate;
	}
	public String getTrackingNumber() {
		return trackingNumber;
	}
	public void setTrackingNumber(String trackingNumber) {
		this.trackingNumber = trackingNumber;
	}
	
	public String getWayBill() {
		return wayBill;
	}
	public void setWayBill(String wayBill) {
		this.wayBill = wayBill;
	}
	public String getCarrierTrackingLink() {
		return carrierTrackingLink;
	}
	public void setCarrierTrackingLink(String carrierTrackingLink) {
		this.carrierTrackingLink = carrierTrackingLink;
	}
	
	
}
