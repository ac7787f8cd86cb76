/*
 * Maps one shipment's tracking data from JSON. It holds a shipper code and description, a status
 * code read into ShippingStatusCodeEnum with its description and date, tracking and waybill
 * numbers, and a carrier link. As in ZeliatechShipper, a courier constant is derived from the
 * shipper code whenever that code is set, and it is kept out of JSON.
 */
package com.veldeza.supplier.zeliatech.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.supplier.zeliatech.enums.CourierEnum;
import com.veldeza.supplier.zeliatech.enums.ShippingStatusCodeEnum;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZeliatechShippingInfo {

    /**
     * Holds the result of CourierEnum.fromCode for the last shipper code set, stored as returned
     * even for an unlisted or null code. A value assigned through setCourier lasts only until
     * setShipperCode runs again.
     */
    @JsonIgnore
    private CourierEnum courier;

    private String shipperCode;
    private String shipperDescription;
    /**
     * ShippingStatusCodeEnum and the mapper decide how a JSON status becomes a constant and what
     * happens to a status the enum does not list.
     */
    private ShippingStatusCodeEnum shippingStatusCode;
    private String shippingStatusDescription;
    /**
     * Unlike the date fields in the order classes, this date has no custom deserializer, so its
     * format is whatever the mapper's default Date handling accepts.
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
