/*
 * Jackson bean for an order sent to the supplier: an external code, currency, comment, billing and
 * shipping addresses and the item list. The snake case strategy applies only to this class's own
 * fields. The nested OrderSendAddress carries no strategy and writes its keys as its fields are
 * named.
 */
package com.veldeza.supplier.scaboo.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

/**
 * Outgoing order; names are written in snake case, such as billing_address, and null fields are
 * omitted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class OrderSend {

    /**
     * Written as external_code by the naming strategy.
     */
    private String externalCode;
    private String currency;
    private String comment;
    /**
     * One address class serves both roles; either may be null and is then dropped from the JSON.
     */
    private OrderSendAddress billingAddress;
    private OrderSendAddress shippingAddress;
    /**
     * A null list is omitted, while an empty list is still written as an empty array, since
     * NON_NULL only drops nulls.
     */
    private List<OrderSendItem> items;

    public String getExternalCode() {
        return externalCode;
    }

    public void setExternalCode(String externalCode) {
        this.externalCode = externalCode;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public OrderSendAddress getBillingAddress() {
        return billingAddress;
    }

    public void setBillingAddress(OrderSendAddress billingAddress) {
        this.billingAddress = billingAddress;
    }

    public OrderSendAddress getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(OrderSendAddress shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public List<OrderSendItem> getItems() {
        return items;
    }

    public void setItems(List<OrderSendItem> items) {
        this.items = items;
    }
}
