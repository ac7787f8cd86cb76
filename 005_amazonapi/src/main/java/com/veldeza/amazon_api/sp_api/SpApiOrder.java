/*
 * Jackson model of an order, with a nested order type enum, shipping address and buyer info.
 * UpperCamelCaseStrategy maps each Java name to its key, for example amazonOrderId to
 * AmazonOrderId. Each nested class repeats @JsonNaming because the outer annotation doesn't apply
 * to them.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.amazon_api.enums.ApiOrderStatusEnum;
import com.veldeza.amazon_api.sp_api.enums.SpApiFulfillmentChannelEnum;
import com.veldeza.amazon_api.sp_api.enums.SpApiPaymentMethodEnum;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Order as returned by the Orders API; JSON keys are the Java names in upper camel case
 * (AmazonOrderId, PurchaseDate...). Address and buyer info are only present with a restricted data
 * token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
@Getter
@Setter
public class SpApiOrder {

    private String amazonOrderId;
    private String sellerOrderId;
    private Date purchaseDate;
    private Date lastUpdateDate;
    private ApiOrderStatusEnum orderStatus;
    private SpApiFulfillmentChannelEnum fulfillmentChannel;
    private String salesChannel;
    private String orderChannel;
    private String shipServiceLevel;
    /**
     * An SpApiMoney, so the amount is read from Amount or CurrencyAmount.
     */
    private SpApiMoney orderTotal;
    private Integer numberOfItemsShipped;
    private Integer numberOfItemsUnshipped;
    private SpApiPaymentMethodEnum paymentMethod;
    /**
     * A boxed Boolean, so Lombok generates getIsReplacementOrder. The property is therefore
     * isReplacementOrder, and the key is IsReplacementOrder. The other is-prefixed Booleans follow
     * the same rule.
     */
    private Boolean isReplacementOrder;
    private String replacedOrderId;
    private String marketplaceId;
    private String shipmentServiceLevelCategory;
    /**
     * Read through OrderTypeEnum.fromValue, so an unknown order type becomes null instead of
     * failing.
     */
    private OrderTypeEnum orderType;
    private Date latestShipDate;
    private Date latestDeliveryDate;
    private Boolean isBusinessOrder;
    private Boolean isPrime;
    private Boolean isPremiumOrder;
    private Boolean isEstimatedShipDateSet;
    private Address shippingAddress;
    private BuyerInfo buyerInfo;

    public enum OrderTypeEnum {
        STANDARD_ORDER("StandardOrder"),
        LONG_LEAD_TIME_ORDER("LongLeadTimeOrder"),
        PREORDER("Preorder"),
        BACK_ORDER("BackOrder"),
        SOURCING_ON_DEMAND_ORDER("SourcingOnDemandOrder");

        private String value;

        OrderTypeEnum(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }

        /**
         * Does a linear search over the constants, comparing value with text. For example,
         * "Preorder" returns PREORDER. The match is case-sensitive, so "preorder" returns null,
         * and so does null text.
         */
        @JsonCreator
        public static OrderTypeEnum fromValue(String text) {
            for (OrderTypeEnum b : OrderTypeEnum.values()) {
                if (String.valueOf(b.value).equals(text)) {
                    return b;
                }
            }
            // Returns null instead of throwing, so an unknown value leaves orderType unset.
            return null;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
    @Getter
    @Setter
    public static class Address {
        private String name;
        private String addressLine1;
        private String addressLine2;
        private String addressLine3;
        private String city;
        private String county;
        private String stateOrRegion;
        private String postalCode;
        private String countryCode;
        private String phone;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
    @Getter
    @Setter
    public static class BuyerInfo {
        private String buyerEmail;
        private String buyerName;
        private String buyerCounty;
        private String purchaseOrderNumber;
    }
}
