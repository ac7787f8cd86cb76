/*
 * CSV row for a stock entry with three columns in order: id, SKU and quantity, all read from a
 * BigBuyProductStock when the row is constructed. The string delimiter is accepted only to satisfy
 * the row interface; no column is quoted or escaped.
 */
package com.veldeza.supplier.bigbuy.rest;

import com.google.common.base.Joiner;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductStock;

public class BigBuyProductStockCsv implements BigBuyCsvRow {

    private int id;
    private String sku;
    private int quantity;

    /**
     * Values are read once here, so the row keeps the id and quantity the stock object had at
     * construction.
     */
    public BigBuyProductStockCsv(BigBuyProductStock bigBuyProductStock) {
        this.id = bigBuyProductStock.getId();
        this.sku = bigBuyProductStock.getSku();
        this.quantity = bigBuyProductStock.getQuantity();
    }

    public int getId() {
        return id;
    }

    public String getSku() {
        return sku;
    }

    public int getQuantity() {
        return quantity;
    }

    @Override
    public String[] toCsvArray(char stringDelimiter) {
        String[] csvArray = new String[3];
        int i = 0;
        csvArray[i++] = "" + getId();
        csvArray[i++] = getSku();
        csvArray[i++] = "" + getQuantity();
        return csvArray;
    }

    @Override
    public void toCsv(StringBuilder consume, char separator, char stringDelimiter) {
        String[] csvArray = toCsvArray(stringDelimiter);
        // Joins the three columns with the separator and appends no line terminator.
        consume.append(Joiner.on(separator).join(csvArray));
    }
}
