// Replacement for the unavailable Amazon MWS client library (Orders API 2013-09-01).
package com.amazonservices.mws.orders._2013_09_01.model;

import lombok.Getter;

@Getter
public class Money {

    private String currencyCode;
    private String amount;
}
