/*
 * Models an order read from marketplace JSON as a tree of plain holders: the order carries its
 * channel, seller, customer, dates, status, payment, billing address, totals, fees, status history
 * and lines, each line an OctopiaOrderLine. Fields are private with getters only, so values arrive
 * through Jackson, which with default settings finds each property by its getter and writes the
 * private field. Nothing here validates or derives values, and an absent object or list reads as
 * null.
 */
package com.veldeza.marketplace.cdiscount.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.List;

/**
 * Each nested class repeats these annotations because Jackson reads them per class. Without
 * ignoreUnknown, a nested type would, under default settings, fail the whole read on any JSON key
 * it has no field for.
 */
@JsonIgnoreProperties(ignoreUnknown = true) @JsonInclude(Include.NON_NULL)
public class OctopiaOrder {
    @JsonIgnoreProperties(ignoreUnknown = true) @JsonInclude(Include.NON_NULL)
    public static class SalesChannel {
        private String id;
        private String name;

        public String getId() { return(this.id); }
        public String getName() { return(this.name); }
    }

    @JsonIgnoreProperties(ignoreUnknown = true) @JsonInclude(Include.NON_NULL)
    public static class Seller {
        private String id;
        private String name;

        public String getId() { return(this.id); }
        public String getName() { return(this.name); }
    }

    @JsonIgnoreProperties(ignoreUnknown = true) @JsonInclude(Include.NON_NULL)
    public static class Customer {
        private String reference;

        public String getReference() { return(this.reference); }
    }

    /**
     * Jackson matches constants to JSON strings by exact name, case included, so a payment method
     * not listed here fails the order read under default settings.
     */
    public static enum PaymentMethod {
        Card,
        Sepa,
        Outstanding,
        Check,
        CashOnDelivery,
        Other,
    }

    @JsonIgnoreProperties(ignoreUnknown = true) @JsonInclude(Include.NON_NULL)
    public static class Payment {
        private PaymentMethod method;

        public PaymentMethod getMethod() { return(this.method); }
    }

    @JsonIgnoreProperties(ignoreUnknown = true) @JsonInclude(Include.NON_NULL)
    public static class BillingAddress {
        private String addressLine1;
        private String addressLine2;
        private String addressLine3;
        private String city;
        private String civility;
        private String companyName;
        private String companyVatNumber;
        private String countryCode;
        private String firstName;
        private String lastName;
        private String postalCode;
        private String stateOrRegion;

        public String getAddressLine1() { return(this.addressLine1); }
        public String getAddressLine2() { return(this.addressLine2); }
        public String getAddressLine3() { return(this.addressLine3); }
        public String getCity() { return(this.city); }
        public String getCivility() { return(this.civility); }
        public String getCompanyName() { return(this.companyName); }
        public String getCompanyVatNumber() { return(this.companyVatNumber); }
        public String getCountryCode() { return(this.countryCode); }
        public String getFirstName() { return(this.firstName); }
        public String getLastName() { return(this.lastName); }
        public String getPostalCode() { return(this.postalCode); }
        public String getStateOrRegion() { return(this.stateOrRegion); }
    }

    @JsonIgnoreProperties(ignoreUnknown = true) @JsonInclude(Include.NON_NULL)
    public static class ServiceFees {
        private String label;
        private BigDecimal amount;

        public BigDecimal getAmount() { return(this.amount); }
        public String getLabel() { return(this.label); }
    }

    /**
     * This differs from OctopiaOrderLine.Status: Processing and Rejected exist only here and
     * CancelRequest only there, so mapping a line status onto this enum by name must handle those
     * cases.
     */
    public static enum OrderStatus {
        Processing,
        WaitingAcceptance,
        Accepted,
        Refused,
        InPreparation,
        Shipped,
        Delivered,
        Cancelled,
        Rejected,
    }

    /**
     * One history entry pairs a zoned timestamp with the status reached; the list keeps JSON order
     * and nothing here sorts it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true) @JsonInclude(Include.NON_NULL)
    public static class StatusEvents {
        private ZonedDateTime date;
        private OrderStatus status;

        public ZonedDateTime getDate() { return(this.date); }
        public OrderStatus getStatus() { return(this.status); }
    }

    @JsonIgnoreProperties(ignoreUnknown = true) @JsonInclude(Include.NON_NULL)
    public static class Invoice {
        private ZonedDateTime createdAt;
        private ZonedDateTime updatedAt;

        public ZonedDateTime getCreatedAt() { return(this.createdAt); }
        public ZonedDateTime getUpdatedAt() { return(this.updatedAt); }
    }

    private String orderId;
    private String reference;
    /**
     * The field is a primitive, so JSON without this key reads as false, the same as an explicit
     * false.
     */
    private boolean businessOrder;
    private SalesChannel salesChannel;
    private Seller seller;
    private Customer customer;
    /**
     * ZonedDateTime keeps the offset given in the JSON and needs a mapper with java.time support.
     * Line dates are zone-less LocalDateTime, so comparing the two needs a zone picked by the
     * caller.
     */
    private ZonedDateTime purchasedAt;
    private ZonedDateTime updatedAt;
    private ZonedDateTime createdAt;
    private ZonedDateTime shippedAtMax;
    private OrderStatus status;
    private Payment payment;
    private String currencyCode;
    private BillingAddress billingAddress;
    private TotalPrice totalPrice;
    /**
     * Lists stay null rather than empty when the key is absent, and the getters return the stored
     * list itself, so changes a caller makes alter this order.
     */
    private List<ServiceFees> serviceFees;
    private List<StatusEvents> statusEvents;
    private List<OctopiaOrderLine> lines;

    public String getOrderId() { return(this.orderId); }
    public String getReference() { return(this.reference); }
    public boolean isBusinessOrder() { return(this.businessOrder); }
    public SalesChannel getSalesChannel() { return(this.salesChannel); }
    public Seller getSeller() { return(this.seller); }
    public Customer getCustomer() { return(this.customer); }
    public ZonedDateTime getPurchasedAt() { return(this.purchasedAt); }
    public ZonedDateTime getUpdatedAt() { return(this.updatedAt); }
    public ZonedDateTime getCreatedAt() { return(this.createdAt); }
    public ZonedDateTime getShippedAtMax() { return(this.shippedAtMax); }
    public OrderStatus getStatus() { return(this.status); }
    public Payment getPayment() { return(this.payment); }
    public String getCurrencyCode() { return(this.currencyCode); }
    public BillingAddress getBillingAddress() { return(this.billingAddress); }
    public TotalPrice getTotalPrice() { return(this.totalPrice); }
    public List<ServiceFees> getServiceFees() { return(this.serviceFees); }
    public List<StatusEvents> getStatusEvents() { return(this.statusEvents); }
    public List<OctopiaOrderLine> getLines() { return(this.lines); }
}
