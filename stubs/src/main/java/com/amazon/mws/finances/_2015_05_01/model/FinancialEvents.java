// Replacement for the unavailable Amazon MWS client library (Finances API 2015-05-01).
package com.amazon.mws.finances._2015_05_01.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;

import lombok.Getter;

@Getter
public class FinancialEvents {

    @XmlElementWrapper(name = "ShipmentEventList")
    private List<ShipmentEvent> shipmentEventList = new ArrayList<>();
}
