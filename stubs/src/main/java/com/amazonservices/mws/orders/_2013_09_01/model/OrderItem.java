// Replacement for the unavailable Amazon MWS client library (Orders API 2013-09-01).
package com.amazonservices.mws.orders._2013_09_01.model;

import lombok.Getter;

@Getter
public class OrderItem {

    private String ASIN;
    private String sellerSKU;
    private String orderItemId;
    private String title;
    private Integer quantityOrdered;
    private Money itemPrice;
    private Money shippingPrice;
    private Money giftWrapPrice;
    private Money promotionDiscount;
    private Money shippingDiscount;
}
