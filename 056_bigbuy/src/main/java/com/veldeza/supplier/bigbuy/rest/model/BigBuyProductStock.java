/*
 * Stock record whose quantity is the sum of the quantities in its nested "stocks" array, filled by
 * Jackson together with id and sku.
 */
package com.veldeza.supplier.bigbuy.rest.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BigBuyProductStock {

    private int id;
    private int quantity = 0;
    private String sku;

    @JsonProperty("stocks")
    private void unpackNested(List<Map<String, Object>> stocks) {
        if (stocks == null || stocks.isEmpty()) {
            return;
        }
        int _quantity = 0;
        for (Map<String, Object> stock : stocks) {
            if (stock.containsKey("quantity")) {
                // Each value is cast to Number and truncated by intValue, so 2.7 counts as 2; a
                // non-numeric value throws ClassCastException.
                _quantity += Number.class.cast(stock.get("quantity")).intValue();
            }
        }
        this.quantity = _quantity;
    }

    /**
     * @return the sku
     */
    public String getSku() {
        return sku;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @return the quantity
     */
    public int getQuantity() {
        return quantity;
    }

}
