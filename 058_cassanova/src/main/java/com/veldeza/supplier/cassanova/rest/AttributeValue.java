package com.veldeza.supplier.cassanova.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Unknown JSON fields are ignored and null fields are left out when serializing, as in every other
 * model class here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

/**
 * A product/productVariant attribution
 *
 * 
 */
public class AttributeValue {

    private String id;
    /**
     * The option value chosen for this attribute; its content is deserialized by Jackson from the
     * nested JSON object.
     */
    private OptionValue value;

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the value
     */
    public OptionValue getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(OptionValue value) {
        this.value = value;
    }
}
