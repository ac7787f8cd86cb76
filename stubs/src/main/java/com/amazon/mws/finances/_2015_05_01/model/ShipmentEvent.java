// Replacement for the unavailable Amazon MWS client library (Finances API 2015-05-01).
package com.amazon.mws.finances._2015_05_01.model;

import javax.xml.datatype.XMLGregorianCalendar;

import lombok.Getter;

@Getter
public class ShipmentEvent {

    private String amazonOrderId;
    private String sellerOrderId;
    private String marketplaceName;
    private XMLGregorianCalendar postedDate;
}
