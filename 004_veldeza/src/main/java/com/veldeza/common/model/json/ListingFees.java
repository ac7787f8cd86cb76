/*
 * Holds the five fee and shipping amounts of a listing as Doubles. The no-arg constructor zeroes
 * them through reset, and parse fills them from a JSON node by their snake_case field names.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.databind.JsonNode;

public class ListingFees extends ParsedEntity {

    private final static Double ZERO = 0.0;

    private Double marketplace_fee;

    private Double shipping_price;

    private Double shipping_cost;

    private Double fee_additional;

    private Double paypal_fee;

    public ListingFees() {
        reset();
    }

    /**
     * Unlike the no-arg constructor, this one does not call reset; the node goes to the
     * ParsedEntity constructor.
     */
    public ListingFees(final JsonNode definition) {
        super(definition);
    }

    public Double getMarketplace_fee() {
        return marketplace_fee;
    }

    public void setMarketplace_fee(Double marketplace_fee) {
        this.marketplace_fee = marketplace_fee;
    }

    public Double getShipping_price() {
        return shipping_price;
    }

    public Double getShipping_cost() {
        return shipping_cost;
    }

    public void setShipping_cost(Double shipping_cost) {
        this.shipping_cost = shipping_cost;
    }

    public void setShipping_price(Double shipping_price) {
        this.shipping_price = shipping_price;
    }

    public Double getFee_additional() {
        return fee_additional;
    }

    public void setFee_additional(Double fee_additional) {
        this.fee_additional = fee_additional;
    }

    @Override
    public void parse(JsonNode n) {
        // A null node throws instead of keeping the earlier values; otherwise each field takes
        // whatever ParsedEntity.parseDouble returns for its key, including when the key is absent.
        if (null != n) {
            this.marketplace_fee = ParsedEntity.parseDouble(n, "marketplace_fee");
            this.shipping_price = ParsedEntity.parseDouble(n, "shipping_price");
            this.shipping_cost = ParsedEntity.parseDouble(n, "shipping_cost");
            this.fee_additional = ParsedEntity.parseDouble(n, "fee_additional");
            this.paypal_fee = ParsedEntity.parseDouble(n, "paypal_fee");
        } else {
            throw new RuntimeException("Input json node can't be null");
        }
    }

    /**
     * All five fields share one ZERO instance, which is safe to share because Double is immutable.
     */
    protected void reset() {
        this.marketplace_fee = ZERO;
        this.shipping_price = ZERO;
        this.shipping_cost = ZERO;
        this.fee_additional = ZERO;
        this.paypal_fee = ZERO;
    }

    public Double getPaypal_fee() {
        return paypal_fee;
    }

    public void setPaypal_fee(Double paypal_fee) {
        this.paypal_fee = paypal_fee;
    }
}
