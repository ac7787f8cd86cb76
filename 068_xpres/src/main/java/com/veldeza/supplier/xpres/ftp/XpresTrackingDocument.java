/*
 * Binds one CSV row of shipment tracking for a sale document, holding a tracking link, an external
 * link, a tracking code and a courier code, matched to fields by OpenCSV through the named header
 * columns rather than by position.
 */
package com.veldeza.supplier.xpres.ftp;

import com.opencsv.bean.CsvBindByName;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class XpresTrackingDocument {

    @CsvBindByName(column = "SaleDocId")
    private String saleDocId;
    @CsvBindByName(column = "TrackingLink")
    private String trackingLink;
    @CsvBindByName(column = "ExternalLink")
    private String externalLink;
    @CsvBindByName(column = "TrackingCode")
    private String trackingCode;
    @CsvBindByName(column = "CourierCode")
    private String courierCode;
}
