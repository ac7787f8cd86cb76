/*
 * Link between a product and a category, each referenced by int id, with a position. Jackson fills
 * the private fields directly, missing numbers stay 0 and unknown properties are ignored.
 */
package com.veldeza.supplier.bigbuy.rest.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BigBuyProductCategory {
    private int id;
    private int product;
    private int category;
    private int position;

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @return the product
     */
    public int getProduct() {
        return product;
    }

    /**
     * @return the category
     */
    public int getCategory() {
        return category;
    }

    /**
     * @return the position
     */
    public int getPosition() {
        return position;
    }
}
