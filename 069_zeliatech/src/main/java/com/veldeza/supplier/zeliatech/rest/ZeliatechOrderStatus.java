/*
 * Maps an order status JSON payload onto a mutable Jackson bean. It holds order identifiers and
 * dates, a status code and description, customer references and comments, delivery flags,
 * currency, a delivery address and the order's lines. Reading fills the nested ZeliatechAddress
 * and the ZeliatechOrderLineStatus list in the same pass, and both date fields go through
 * ZeliatechDateDeserializer. Members have no defaults, so absent keys stay null, unknown keys are
 * ignored, and null members are omitted on output.
 */
package com.veldeza.supplier.zeliatech.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.veldeza.supplier.zeliatech.enums.OrderStatusEnum;

import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZeliatechOrderStatus {

    /**
     * The capitalised field does not match getZeliatechOrderId and setZeliatechOrderId, so under
     * default Jackson naming the JSON key is zeliatechOrderId, taken from the accessors.
     */
    private String ZeliatechOrderId;
    private Integer id;
    @JsonDeserialize(using = ZeliatechDateDeserializer.class)
    private Date orderDate;
    /**
     * The JSON key orderStatusId is read into the Java member orderStatus as an OrderStatusEnum,
     * whereas the line class keeps the same key as a String. OrderStatusEnum and the mapper
     * settings decide how a value becomes a constant and what happens to a value the enum does not
     * list.
     */
    @JsonProperty("orderStatusId")
    private OrderStatusEnum orderStatus;
    private String orderStatusDescription;
    private String customerOrderId;
    private String customerComments;
    private Boolean isCustomerDeliveryNote;
    private Boolean lockedOnCreation;
    /**
     * Uses the same deserializer as orderDate, so both dates on an order are parsed the same way.
     */
    @JsonDeserialize(using = ZeliatechDateDeserializer.class)
    private Date requestedDeliveryDate;
    private Boolean isFreightForwarding;
    private Boolean isUpdatable;
    private String currency;
    private String orderType;
    private String deliveryNoteComments;
    private ZeliatechAddress deliverTo;
    private List<ZeliatechOrderLineStatus> orderLines;

    public String getZeliatechOrderId() {
        return ZeliatechOrderId;
    }

    public void setZeliatechOrderId(String zeliatechOrderId) {
        this.ZeliatechOrderId = zeliatechOrderId;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Date getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(Date orderDate) {
        this.orderDate = orderDate;
    }

    public OrderStatusEnum getOrderStatus() { return orderStatus; }

    public void setOrderStatus(OrderStatusEnum orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getOrderStatusDescription() {
        return orderStatusDescription;
    }

    public void setOrderStatusDescription(String orderStatusDescription) {
        this.orderStatusDescription = orderStatusDescription;
    }

    public String getCustomerOrderId() {
        return customerOrderId;
    }

    public void setCustomerOrderId(String customerOrderId) {
        this.customerOrderId = customerOrderId;
    }

    public String getCustomerComments() {
        return customerComments;
    }

    public void setCustomerComments(String customerComments) {
        this.customerComments = customerComments;
    }

    /**
     * These Boolean getters return null when the key was absent, so unboxing one directly into a
     * boolean throws a NullPointerException.
     */
    public Boolean getIsCustomerDeliveryNote() {
        return isCustomerDeliveryNote;
    }

    public void setIsCustomerDeliveryNote(Boolean customerDeliveryNote) {
        isCustomerDeliveryNote = customerDeliveryNote;
    }

    public Boolean getLockedOnCreation() {
        return lockedOnCreation;
    }

    public void setLockedOnCreation(Boolean lockedOnCreation) {
        this.lockedOnCreation = lockedOnCreation;
    }

    public Date getRequestedDeliveryDate() {
        return requestedDeliveryDate;
    }

    public void setRequestedDeliveryDate(Date requestedDeliveryDate) {
        this.requestedDeliveryDate = requestedDeliveryDate;
    }

    public Boolean getIsFreightForwarding() {
        return isFreightForwarding;
    }

    public void setIsFreightForwarding(Boolean freightForwarding) {
        isFreightForwarding = freightForwarding;
    }

    public Boolean getIsUpdatable() {
        return isUpdatable;
    }

    public void setIsUpdatable(Boolean updatable) {
        isUpdatable = updatable;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getDeliveryNoteComments() {
        return deliveryNoteComments;
    }

    public void setDeliveryNoteComments(String deliveryNoteComments) {
        this.deliveryNoteComments = deliveryNoteComments;
    }

    public ZeliatechAddress getDeliverTo() {
        return deliverTo;
    }

    public void setDeliverTo(ZeliatechAddress deliverTo) {
        this.deliverTo = deliverTo;
    }

    /**
     * Returns the stored list itself, or null when the payload had no orderLines key, so callers
     * that iterate it must handle null.
     */
    public List<ZeliatechOrderLineStatus> getOrderLines() {
        return orderLines;
    }

    public void setOrderLines(List<ZeliatechOrderLineStatus> orderLines) {
        this.orderLines = orderLines;
    }
}
