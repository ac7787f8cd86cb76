// Replacement for the unavailable Amazon MWS client library (Orders API 2013-09-01).
package com.amazonservices.mws.orders._2013_09_01.model;

import lombok.Getter;

@Getter
public class Address {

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
