/*
 * Carries the item list that getStock unwraps from the stock response.
 */
package com.veldeza.supplier.italjapan.rest;

import java.util.List;

public class ItaljapanStock {
    private List<ItaljapanStockProduct> items;

    public List<ItaljapanStockProduct> getItems() {
        return items;
    }

    public void setItems(List<ItaljapanStockProduct> items) {
        this.items = items;
    }
}
