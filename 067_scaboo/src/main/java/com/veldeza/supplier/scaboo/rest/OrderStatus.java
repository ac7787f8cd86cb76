/*
 * Jackson bean for the status reply of one order. The snake case strategy maps orderId, courierId,
 * trackingCode and trackingUrl, while statusCode is bound explicitly to order_status. Two derived
 * getters turn the raw code and the courier id into enums, and @JsonIgnore keeps them out of the
 * JSON. In the tests, order_status SHIPPED with courier_id 3 ends up as status shipped and courier
 * code DHL.
 */
package com.veldeza.supplier.scaboo.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.common.enums.ScabooOrderStatusEnum;
import com.veldeza.supplier.scaboo.enums.CourierEnum;

/**
 * Status of one order as returned by the supplier: status code, courier id and tracking, read from
 * snake case keys such as order_status and tracking_code.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OrderStatus {

    private String orderId;
    /**
     * The explicit name overrides the strategy, which would otherwise map statusCode to
     * status_code.
     */
    @JsonProperty("order_status")
    private String statusCode;
    /**
     * Boxed, so a reply without courier_id leaves it null; getCourier checks for that.
     */
    private Integer courierId;
    private String trackingCode;
    private String trackingUrl;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Null for an unknown status code.
     */
    @JsonIgnore
    public ScabooOrderStatusEnum getOrderStatusCode() {
        // Looks the raw string up on each call; nothing is cached.
        return ScabooOrderStatusEnum.fromCode(statusCode);
    }

    public Integer getCourierId() {
        return courierId;
    }

    public void setCourierId(Integer courierId) {
        this.courierId = courierId;
    }

    /**
     * Null when the courier id is missing or unknown.
     */
    @JsonIgnore
    public CourierEnum getCourier() {
        // Checks for null first, so fromCode is only called with an id that is present.
        return courierId == null ? null : CourierEnum.fromCode(courierId);
    }

    public String getTrackingCode() {
        return trackingCode;
    }

    public void setTrackingCode(String trackingCode) {
        this.trackingCode = trackingCode;
    }

    public String getTrackingUrl() {
        return trackingUrl;
    }

    public void setTrackingUrl(String trackingUrl) {
        this.trackingUrl = trackingUrl;
    }
}
