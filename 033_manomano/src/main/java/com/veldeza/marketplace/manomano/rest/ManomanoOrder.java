/*
 * Models a ManoMano order as Jackson deserializes it, with money, addresses, VAT data and product
 * lines as nested classes. Jackson needs the JavaTimeModule that ManomanoRestEndpoint registers to
 * fill createdAt, and every class here ignores JSON keys it does not declare.
 */
package com.veldeza.marketplace.manomano.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.time.ZonedDateTime;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An order as the ManoMano orders REST API returns it (snake_case JSON).
 */
@Getter
@Setter
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ManomanoOrder {

    public enum Status {
        PENDING,
        PREPARATION,
        REFUSED,
        REFUNDING,
        REFUNDED,
        SHIPPED
    }

    private String orderReference;
    private Status status;
    private ZonedDateTime createdAt;
    private Price totalPrice;
    private Price shippingPrice;
    private Addresses addresses;
    private String billingFiscalNumber;
    private Vat vat;
    private List<Product> products;

    /**
     * Price and Addresses have no naming strategy of their own, which their one-word field names
     * do not need; amount is a Double, so an absent amount stays null rather than 0.
     */
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Price {
        private Double amount;
        private String currency;
    }

    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Addresses {
        private ManomanoAddress billing;
        private ManomanoAddress shipping;
        /**
         * Pick-up point, kept as received.
         */
        private JsonNode relay;
    }

    @Getter
    @Setter
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Vat {
        /**
         * With the snake_case strategy these are read from "local_vat_number" and
         * "invoice_fiscal_number".
         */
        private String localVatNumber;
        private String invoiceFiscalNumber;
    }

    @Getter
    @Setter
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Product {
        /**
         * sellerSku is read from "seller_sku" and vatRate from "vat_rate"; quantity is an Integer,
         * so a missing value stays null instead of 0.
         */
        private String sellerSku;
        private Integer quantity;
        private Price price;
        private Price totalPrice;
        private Double vatRate;
        private String carrier;
    }
}
