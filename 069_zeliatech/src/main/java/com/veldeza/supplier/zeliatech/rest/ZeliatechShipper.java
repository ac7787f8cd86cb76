/*
 * Maps one shipper entry from JSON and derives a courier constant from its shipper code. The
 * courier is never read from or written to JSON.
 */
package com.veldeza.supplier.zeliatech.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldeza.supplier.zeliatech.enums.CourierEnum;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZeliatechShipper {

    /**
     * Set as a side effect of setShipperCode, so it follows the last code assigned. Calling
     * setCourier afterwards overrides it only until the code is set again.
     */
    @JsonIgnore
    private CourierEnum courier;

    private String shipperCode;
    private String shipperDescription;
    /**
     * Read and written under the JSON key default, which is a Java keyword and so cannot be the
     * field name.
     */
    @JsonProperty("default")
    private Boolean isDefault;

    @JsonIgnoreProperties
    public CourierEnum getCourier() {
        return courier;
    }

    @JsonIgnoreProperties
    public void setCourier(CourierEnum courierEnum) {
        this.courier = courierEnum;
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

    public void setIsDefault(Boolean aDefault) {
        this.isDefault = aDefault;
    }
}
