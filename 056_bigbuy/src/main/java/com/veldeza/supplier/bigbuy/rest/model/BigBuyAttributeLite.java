/*
 * Attribute read from JSON straight into private fields, with its group referenced by an int
 * rather than a nested object. Absent numbers stay 0, an absent name stays null, and
 * BigBuyAttribute extends it.
 */
package com.veldeza.supplier.bigbuy.rest.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BigBuyAttributeLite {

    private int id;
    private int attributeGroup;
    private String name;

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the attributeGroup
     */
    public int getAttributeGroup() {
        return attributeGroup;
    }
}
