/*
 * Models one line of an order as read from JSON: the product bought (Offer), how and where it
 * ships (Delivery, ShippingAddress, a Parcel list), two price views (OfferPrice, SellingPrice)
 * plus a TotalPrice, a quantity and the line's own status history. It is reached through
 * OctopiaOrder.getLines and, like the order, is filled only by Jackson through private fields
 * behind getters, skipping unknown keys. Absent objects and lists read as null, and nothing
 * derives one value from another.
 */
package com.veldeza.marketplace.cdiscount.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true) @JsonInclude(Include.NON_NULL)
public class OctopiaOrderLine {
    @JsonIgnoreProperties(ignoreUnknown = true) @JsonInclude(Include.NON_NULL)
    public static class CancellationDetails {
        private String reason;
        private String requestBy;

        public String getReason() { return(this.reason); }
        public String getRequestBy() { return(this.requestBy); }
    }

    @JsonIgnoreProperties(ignoreUnknown = true) @JsonInclude(Include.NON_NULL)
    public static class Delivery {
        private String mode;
        /**
         * Delivery times are LocalDateTime with no zone or offset, unlike the order's
         * ZonedDateTime fields, so the instant they mean depends on a zone the caller must supply.
         * Reading them needs a mapper with java.time support.
         */
        private LocalDateTime promisedAtMin;
        private LocalDateTime promisedAtMax;
        private LocalDateTime shippedAtMax;

        public String getMode() { return(this.mode); }
        public LocalDateTime getPromisedAtMax() { return(this.promisedAtMax); }
        public LocalDateTime getPromisedAtMin() { return(this.promisedAtMin); }
        public LocalDateTime getShippedAtMax() { return(this.shippedAtMax); }
    }

    @JsonIgnoreProperties(ignoreUnknown = true) @JsonInclude(Include.NON_NULL)
    public static class Offer {
        public static enum SupplyModeEnum {
            Seller,
            Fulfillment,
            Xdock,
        }

        private OctopiaConditionEnum condition;
        private String productId;
        private String productTitle;
        private String sellerProductId;
        private String productGtin;

        public OctopiaConditionEnum getCondition() { return(this.condition); }
        public String getProductId() { return(this.productId); }
        public String getProductTitle() { return(this.productTitle); }
        public String getSellerProductId() { return(this.sellerProductId); }
        public String getProductGtin() { return(this.productGtin); }
    }

    @JsonIgnoreProperties(ignoreUnknown = true) @JsonInclude(Include.NON_NULL)
    public static class Commission {
        /**
         * BigDecimal keeps the decimals as sent, so 12.50 stays 12.50 with scale 2 instead of
         * becoming a binary double. Compare amounts with compareTo, because equals sees 12.5 and
         * 12.50 as different.
         */
        private BigDecimal amountWithVat;
        private BigDecimal amountWithoutVat;
        private BigDecimal rate;

        public BigDecimal getAmountWithoutVat() { return(this.amountWithoutVat); }
        public BigDecimal getAmountWithVat() { return(this.amountWithVat); }
        public BigDecimal getRate() { return(this.rate); }
    }

    /**
     * The same Tax class is listed under both OfferPrice and SellingPrice, so code reading taxes
     * works for either price view.
     */
    @JsonIgnoreProperties(ignoreUnknown = true) @JsonInclude(Include.NON_NULL)
    public static class Tax {
        private BigDecimal amount;
        private String code;
        private BigDecimal rate;
        private String target;

        public BigDecimal getAmount() { return(this.amount); }
        public String getCode() { return(this.code); }
        public BigDecimal getRate() { return(this.rate); }
        public String getTarget() { return(this.target); }
    }

    /**
     * OfferPrice and SellingPrice share shippingCost, taxes and unitSalesPrice, but only
     * OfferPrice has a commission. They are distinct classes with no common type, so code handling
     * both must call each one's getters.
     */
    @JsonIgnoreProperties(ignoreUnknown = true) @JsonInclude(Include.NON_NULL)
    public static class OfferPrice {
        private Commission commission;
        private BigDecimal shippingCost;
        private List<Tax> taxes;
        private BigDecimal unitSalesPrice;

        public Commission getCommission() { return(this.commission); }
        public BigDecimal getShippingCost() { return(this.shippingCost); }
        public List<Tax> getTaxes() { return(this.taxes); }
        public BigDecimal getUnitSalesPrice() { return(this.unitSalesPrice); }
    }

    @JsonIgnoreProperties(ignoreUnknown = true) @JsonInclude(Include.NON_NULL)
    public static class Parcel {
        private String carrierName;
        private String parcelNumber;
        private String trackingId;
        private String trackingUrl;

        public String getCarrierName() { return(this.carrierName); }
        public String getParcelNumber() { return(this.parcelNumber); }
        public String getTrackingId() { return(this.trackingId); }
        public String getTrackingUrl() { return(this.trackingUrl); }
    }

    @JsonIgnoreProperties(ignoreUnknown = true) @JsonInclude(Include.NON_NULL)
    public static class SellingPrice {
        private BigDecimal shippingCost;
        private List<Tax> taxes;
        private BigDecimal unitSalesPrice;

        public BigDecimal getShippingCost() { return(this.shippingCost); }
        public List<Tax> getTaxes() { return(this.taxes); }
        public BigDecimal getUnitSalesPrice() { return(this.unitSalesPrice); }
    }

    @JsonIgnoreProperties(ignoreUnknown = true) @JsonInclude(Include.NON_NULL)
    public static class ShippingAddress {
        private String addressLine1;
        private String addressLine2;
        private String addressLine3;
        private String city;
        private String civility;
        private String companyName;
        private String countryCode;
        private String email;
        private String firstName;
        private String lastName;
        /**
         * These are boxed Double so a missing coordinate stays null instead of reading as 0.0,
         * which is a real point. Unboxing without a null check throws NullPointerException.
         */
        private Double latitude;
        private Double longitude;
        private String phone;
        private String pickupId;
        private String pickupName;
        private String postalCode;
        private String stateOrRegion;

        public String getAddressLine1() { return(this.addressLine1); }
        public String getAddressLine2() { return(this.addressLine2); }
        public String getAddressLine3() { return(this.addressLine3); }
        public String getCity() { return(this.city); }
        public String getCivility() { return(this.civility); }
        public String getCompanyName() { return(this.companyName); }
        public String getCountryCode() { return(this.countryCode); }
        public String getEmail() { return(this.email); }
        public String getFirstName() { return(this.firstName); }
        public String getLastName() { return(this.lastName); }
        public Double getLatitude() { return(this.latitude); }
        public Double getLongitude() { return(this.longitude); }
        public String getPhone() { return(this.phone); }
        public String getPickupId() { return(this.pickupId); }
        public String getPickupName() { return(this.pickupName); }
        public String getPostalCode() { return(this.postalCode); }
        public String getStateOrRegion() { return(this.stateOrRegion); }
    }

    /**
     * These are the line-level statuses: CancelRequest exists only here, while the order enum adds
     * Processing and Rejected. An unlisted status string fails the read under default settings.
     */
    public static enum Status {
        WaitingAcceptance,
        Accepted,
        Refused,
        InPreparation,
        Shipped,
        Delivered,
        Cancelled,
        CancelRequest,
    }

    @JsonIgnoreProperties(ignoreUnknown = true) @JsonInclude(Include.NON_NULL)
    public static class StatusEvents {
        private LocalDateTime date;
        private Status status;

        public LocalDateTime getDate() { return(this.date); }
        public Status getStatus() { return(this.status); }
    }

    private Delivery delivery;
    private Offer offer;
    private OfferPrice offerPrice;
    private String orderLineId;
    private List<Parcel> parcels;
    /**
     * The field is a primitive int, so a line without a quantity reads as 0. Jackson rejects a
     * JSON number outside the int range rather than wrapping it.
     */
    private int quantity;
    private SellingPrice sellingPrice;
    private ShippingAddress shippingAddress;
    private Status status;
    private List<StatusEvents> statusEvents;
    /**
     * This shares the TotalPrice class with the order; nothing here checks it against
     * unitSalesPrice times quantity or against the order total.
     */
    private TotalPrice totalPrice;

    public Delivery getDelivery() { return(this.delivery); }
    public Offer getOffer() { return(this.offer); }
    public OfferPrice getOfferPrice() { return(this.offerPrice); }
    public String getOrderLineId() { return(this.orderLineId); }
    public List<Parcel> getParcels() { return(this.parcels); }
    public int getQuantity() { return(this.quantity); }
    public SellingPrice getSellingPrice() { return(this.sellingPrice); }
    public ShippingAddress getShippingAddress() { return(this.shippingAddress); }
    public Status getStatus() { return(this.status); }
    public List<StatusEvents> getStatusEvents() { return(this.statusEvents); }
    public TotalPrice getTotalPrice() { return(this.totalPrice); }
}
