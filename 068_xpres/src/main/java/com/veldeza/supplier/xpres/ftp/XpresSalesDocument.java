/*
 * Binds one row of a sales-document CSV: document header data, the customer's address, one line
 * with item, quantity and taxable amount, and references to the order and a related document.
 * OpenCSV matches fields to header names, so column order does not matter. Every value is kept as
 * a String, leaving the parsing of numbers and dates to callers.
 */
package com.veldeza.supplier.xpres.ftp;

import com.opencsv.bean.CsvBindByName;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class XpresSalesDocument {

    @CsvBindByName(column = "CustSup")
    private String custSup;

    @CsvBindByName(column = "DocumentType")
    private String documentType;

    @CsvBindByName(column = "SaleDocId")
    private String saleDocId;

    @CsvBindByName(column = "DocNo")
    private String docNo;

    @CsvBindByName(column = "DocumentDate")
    private String documentDate;

    @CsvBindByName(column = "CompanyName")
    private String companyName;

    @CsvBindByName(column = "Address")
    private String address;

    /**
     * The field names zIPCode and iSOCountryCode do not affect binding, which goes by the column
     * names ZIPCode and ISOCountryCode.
     */
    @CsvBindByName(column = "ZIPCode")
    private String zIPCode;

    @CsvBindByName(column = "City")
    private String city;

    @CsvBindByName(column = "County")
    private String county;

    @CsvBindByName(column = "ISOCountryCode")
    private String iSOCountryCode;

    @CsvBindByName(column = "Country")
    private String country;

    @CsvBindByName(column = "Line")
    private String line;

    @CsvBindByName(column = "Item")
    private String item;

    @CsvBindByName(column = "Description")
    private String description;

    /**
     * Qty and TaxableAmount stay text, so a non-numeric value is read without error here and fails
     * only where a caller converts it.
     */
    @CsvBindByName(column = "Qty")
    private String qty;

    @CsvBindByName(column = "TaxableAmount")
    private String taxableAmount;

    @CsvBindByName(column = "TaxCode")
    private String taxCode;

    @CsvBindByName(column = "SaleOrdId")
    private String saleOrdId;

    @CsvBindByName(column = "InternalOrdNo")
    private String internalOrdNo;

    @CsvBindByName(column = "DocRiferimento")
    private String docRiferimento;

    @CsvBindByName(column = "DataDocRiferimento")
    private String dataDocRiferimento;

    @CsvBindByName(column = "ExternalLineReference")
    private String externalLineReference;

    @CsvBindByName(column = "CustomerCode")
    private String customerCode;
}
