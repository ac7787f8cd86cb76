/*
 * Attribute group read from JSON by Jackson directly into its private fields, because field
 * visibility is set to any; a missing id stays 0, and unknown properties are ignored.
 */
package com.veldeza.supplier.bigbuy.rest.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BigBuyAttributeGroup {

    private int id;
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

}
