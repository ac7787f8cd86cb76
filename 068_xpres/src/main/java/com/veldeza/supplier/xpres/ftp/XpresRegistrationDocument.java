/*
 * Binds one CSV row pairing a sale document line and item with its registration number; OpenCSV
 * matches each field to a header by the named column, so Matricola fills registrationNumber and
 * column order does not matter.
 */
package com.veldeza.supplier.xpres.ftp;

import com.opencsv.bean.CsvBindByName;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class XpresRegistrationDocument {

    @CsvBindByName(column = "SaleDocId")
    private String saleDocId;
    @CsvBindByName(column = "Line")
    private String line;
    @CsvBindByName(column = "Item")
    private String item;
    @CsvBindByName(column = "Matricola")
    private String registrationNumber;
}
