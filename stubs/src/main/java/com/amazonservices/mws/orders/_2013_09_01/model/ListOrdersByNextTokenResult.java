// Replacement for the unavailable Amazon MWS client library (Orders API 2013-09-01).
package com.amazonservices.mws.orders._2013_09_01.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;

import lombok.Getter;

@Getter
public class ListOrdersByNextTokenResult {

    @XmlElementWrapper(name = "Orders")
    private List<Order> orders;
    private String nextToken;
}
