// Replacement for the unavailable Amazon MWS client library (Sellers API 2011-07-01).
package com.amazonservices.mws.sellers.model;

import javax.xml.datatype.XMLGregorianCalendar;

import lombok.Getter;

/**
 * Status is GREEN, GREEN_I, YELLOW or RED.
 */
@Getter
public class GetServiceStatusResult {

    private String status;
    private XMLGregorianCalendar timestamp;
}
