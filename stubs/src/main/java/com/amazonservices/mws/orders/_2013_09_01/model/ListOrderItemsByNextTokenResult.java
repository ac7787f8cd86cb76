// Replacement for the unavailable Amazon MWS client library (Orders API 2013-09-01).
package com.amazonservices.mws.orders._2013_09_01.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;

import lombok.Getter;

@Getter
public class ListOrderItemsByNextTokenResult {

    @XmlElementWrapper(name = "OrderItems")
    private List<OrderItem> orderItems;
    private String nextToken;
    private String amazonOrderId;
}
