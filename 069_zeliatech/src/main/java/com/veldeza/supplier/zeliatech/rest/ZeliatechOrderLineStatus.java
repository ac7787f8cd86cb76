/*
 * Maps one line of an order status JSON payload onto a mutable Jackson bean. It holds identifiers,
 * the ordered, reserved and still-to-deliver quantities, price and tax figures, a requested
 * delivery date, and nested lists of arrivals, documents and activation keys. ZeliatechOrderStatus
 * keeps these objects in its orderLines list, so each one is filled while the enclosing order is
 * read. Every member is a boxed type or a list with no default value, so a key missing from the
 * JSON stays null. Unknown keys are skipped, and null members are left out when the object is
 * written.
 */
package com.veldeza.supplier.zeliatech.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZeliatechOrderLineStatus {

    private Integer id;
    /**
     * The capitalised field name does not match its getter and setter. Under default Jackson
     * naming, the JSON key therefore comes from the accessors as zeliatechProductCode, and
     * renaming only the field changes nothing on the wire.
     */
    private String ZeliatechProductCode;
    private String customerLineId;
    private String customerProductCode;
    /**
     * quantity, reservedQuantity and remainingForDelivery are stored separately, exactly as
     * received; this class computes no relation between them.
     */
    private Integer quantity;
    private Integer reservedQuantity;
    private Integer remainingForDelivery;
    private Double price;
    private String productGroup;
    private Double vat;
    private Double taxes;
    private Boolean isUpdatable;
    /**
     * Kept here as a raw String, while ZeliatechOrderStatus reads the same JSON key into
     * OrderStatusEnum, so status checks on a line must compare strings.
     */
    private String orderStatusId;
    /**
     * Parsed by ZeliatechDateDeserializer instead of the mapper's default Date handling, so the
     * accepted text format is whatever that class parses.
     */
    @JsonDeserialize(using = ZeliatechDateDeserializer.class)
    private Date requestedDeliveryDate;
    /**
     * As with the product code, the capitalised field does not match its accessors, so under
     * default Jackson naming the JSON key is zeliatechQuotationId.
     */
    private Integer ZeliatechQuotationId;
    private ZeliatechBid bid;
    /**
     * These lists are stored and returned as the same reference, so a caller that changes a
     * returned list changes this object. Each list stays null, not empty, when its key is absent.
     */
    private List<ZeliatechExpectedArrival> expectedArrivals;
    private List<ZeliatechOrderDocument> deliveryNotes;
    private List<ZeliatechOrderDocument> invoices;
    private List<ZeliatechActivationKey> activationKeys;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getZeliatechProductCode() {
        return ZeliatechProductCode;
    }

    public void setZeliatechProductCode(String zeliatechProductCode) {
        this.ZeliatechProductCode = zeliatechProductCode;
    }

    public String getCustomerLineId() {
        return customerLineId;
    }

    public void setCustomerLineId(String customerLineId) {
        this.customerLineId = customerLineId;
    }

    public String getCustomerProductCode() {
        return customerProductCode;
    }

    public void setCustomerProductCode(String customerProductCode) {
        this.customerProductCode = customerProductCode;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public Integer getReservedQuantity() {
        return reservedQuantity;
    }

    public void setReservedQuantity(Integer reservedQuantity) {
        this.reservedQuantity = reservedQuantity;
    }

    public Integer getRemainingForDelivery() {
        return remainingForDelivery;
    }

    public void setRemainingForDelivery(Integer remainingForDelivery) {
        this.remainingForDelivery = remainingForDelivery;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public String getProductGroup() {
        return productGroup;
    }

    public void setProductGroup(String productGroup) {
        this.productGroup = productGroup;
    }

    public Double getVat() {
        return vat;
    }

    public void setVat(Double vat) {
        this.vat = vat;
    }

    public Double getTaxes() {
        return taxes;
    }

    public void setTaxes(Double taxes) {
        this.taxes = taxes;
    }

    /**
     * Returns null rather than false when the key was absent, so unboxing the result straight into
     * a boolean throws a NullPointerException.
     */
    public Boolean getIsUpdatable() {
        return isUpdatable;
    }

    public void setIsUpdatable(Boolean isUpdatable) {
        this.isUpdatable = isUpdatable;
    }

    public String getOrderStatusId() {
        return orderStatusId;
    }

    public void setOrderStatusId(String orderStatusId) {
        this.orderStatusId = orderStatusId;
    }

    public Date getRequestedDeliveryDate() {
        return requestedDeliveryDate;
    }

    public void setRequestedDeliveryDate(Date requestedDeliveryDate) {
        this.requestedDeliveryDate = requestedDeliveryDate;
    }

    public Integer getZeliatechQuotationId() {
        return ZeliatechQuotationId;
    }

    public void setZeliatechQuotationId(Integer zeliatechQuotationId) {
        this.ZeliatechQuotationId = zeliatechQuotationId;
    }

    public ZeliatechBid getBid() {
        return bid;
    }

    public void setBid(ZeliatechBid bid) {
        this.bid = bid;
    }

    public List<ZeliatechExpectedArrival> getExpectedArrivals() {
        return expectedArrivals;
    }

    public void setExpectedArrivals(List<ZeliatechExpectedArrival> expectedArrivals) {
        this.expectedArrivals = expectedArrivals;
    }

    public List<ZeliatechOrderDocument> getDeliveryNotes() {
        return deliveryNotes;
    }

    public void setDeliveryNotes(List<ZeliatechOrderDocument> deliveryNotes) {
        this.deliveryNotes = deliveryNotes;
    }

    public List<ZeliatechOrderDocument> getInvoices() {
        return invoices;
    }

    public void setInvoices(List<ZeliatechOrderDocument> invoices) {
        this.invoices = invoices;
    }

    public List<ZeliatechActivationKey> getActivationKeys() {
        return activationKeys;
    }

    public void setActivationKeys(List<ZeliatechActivationKey> activationKeys) {
        this.activationKeys = activationKeys;
    }
}
