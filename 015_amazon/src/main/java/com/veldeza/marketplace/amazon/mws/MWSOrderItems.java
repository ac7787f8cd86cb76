/*
 * Adapts an MWS OrderItem to ApiOrderItem. Each Boolean getter named after a money field reports
 * only whether that field is present. Its _Amount partner parses the amount string with
 * Double.parseDouble. Item price and tax amounts are unsupported and throw.
 */
package com.veldeza.marketplace.amazon.mws;

import com.amazonservices.mws.orders._2013_09_01.model.OrderItem;
import com.veldeza.marketplace.amazon.ApiOrderItem;

import java.math.BigDecimal;
import java.util.Optional;

public class MWSOrderItems extends ApiOrderItem<OrderItem> {


    public MWSOrderItems(OrderItem object) {
        super(object);
    }

    // Amounts
    @Override
    public Boolean getItemPrice() {
        return getObject().getItemPrice() != null;
    }

    @Override
    public BigDecimal getItemPrice_Amount() {
        // Throws UnsupportedOperationException on every call, even when getItemPrice() is true.
        throw new UnsupportedOperationException();
    }

    // Item Info
    @Override
    public int getQuantityOrdered() {
        return getObject().getQuantityOrdered();
    }

    @Override
    public Optional<String> getASIN() {
        return Optional.ofNullable(getObject().getASIN());
    }

    @Override
    public Optional<String> getOrderItemId() {
        return Optional.ofNullable(getObject().getOrderItemId());
    }

    @Override
    public Optional<String> getSellerSKU() {
        return Optional.ofNullable(getObject().getSellerSKU());
    }

    @Override
    public Optional<String> getTitle() {
        return Optional.ofNullable(getObject().getTitle());
    }

    @Override
    public BigDecimal getItemTax_Amount() {
        // Unsupported like getItemPrice_Amount, so callers get an exception instead of zero.
        throw new UnsupportedOperationException();
    }

    // Extras
    // Shipment
    @Override
    public Boolean getShippingPrice() {
        return getObject().getShippingPrice() != null;
    }

    @Override
    public Double getShippingPrice_Amount() {
        // Call only after getShippingPrice() returns true, because a null price throws
        // NullPointerException. Text such as "4.99" parses to 4.99, while non-numeric text throws
        // NumberFormatException.
        return Double.parseDouble( getObject().getShippingPrice().getAmount() );
    }

    // extras
    @Override
    public Boolean getPromotionDiscount() {
        return getObject().getPromotionDiscount() != null;
    }

    @Override
    public Double getPromotionDiscount_Amount() {
        // Same parse as the shipping amount, so the same presence check and exceptions apply; the
        // shipping discount and gift wrap amounts below follow the same pattern.
        return Double.parseDouble( getObject().getPromotionDiscount().getAmount() );
    }

    @Override
    public Boolean getShippingDiscount() {
        return getObject().getShippingDiscount() != null;
    }

    @Override
    public Double getShippingDiscount_Amount() {
        return Double.parseDouble( getObject().getShippingDiscount().getAmount() );
    }

    // Extras - Gift Wrap
    @Override
    public Boolean getGiftWrapPrice() {
        return getObject().getGiftWrapPrice() != null;
    }

    @Override
    public Double getGiftWrapPrice_Amount() {
        return Double.parseDouble( getObject().getGiftWrapPrice().getAmount() );
    }
}
