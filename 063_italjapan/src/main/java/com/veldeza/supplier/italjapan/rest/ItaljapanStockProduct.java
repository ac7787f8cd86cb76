/*
 * Plain bean for one stock row with no Jackson annotations, so binding relies on the itemCode,
 * price and quantity accessor names. Price is BigDecimal to keep decimals exact; quantity is boxed
 * and stays null when unset.
 */
package com.veldeza.supplier.italjapan.rest;

import java.math.BigDecimal;

/**
 * One row of the stock list: item code, price and available quantity.
 */
public class ItaljapanStockProduct {
    private String itemCode;
    private BigDecimal price;
    private Integer quantity;

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }
}
