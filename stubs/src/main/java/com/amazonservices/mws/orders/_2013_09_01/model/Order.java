// Replacement for the unavailable Amazon MWS client library (Orders API 2013-09-01).
package com.amazonservices.mws.orders._2013_09_01.model;

import javax.xml.datatype.XMLGregorianCalendar;

import lombok.Getter;

/**
 * Getters only here; the library's model also has an isSet method per field, such as
 * isSetOrderTotal.
 */
@Getter
public class Order {

    private String amazonOrderId;
    private String sellerOrderId;
    private XMLGregorianCalendar purchaseDate;
    private XMLGregorianCalendar lastUpdateDate;
    private String orderStatus;
    private String fulfillmentChannel;
    private String salesChannel;
    private String orderChannel;
    private String shipServiceLevel;
    private Address shippingAddress;
    private Money orderTotal;
    private Integer numberOfItemsShipped;
    private Integer numberOfItemsUnshipped;
    private String paymentMethod;
    private String marketplaceId;
    private String buyerEmail;
    private String buyerName;
    private String buyerCounty;
    private String shipmentServiceLevelCategory;
    private String orderType;
    private XMLGregorianCalendar latestShipDate;
    private XMLGregorianCalendar latestDeliveryDate;
    private Boolean isBusinessOrder;
    private String purchaseOrderNumber;
    private Boolean isPrime;
    private Boolean isPremiumOrder;
    private String replacedOrderId;
    private Boolean isReplacementOrder;
    private Boolean isEstimatedShipDateSet;

    public Boolean isIsBusinessOrder() {
        return isBusinessOrder;
    }
}
