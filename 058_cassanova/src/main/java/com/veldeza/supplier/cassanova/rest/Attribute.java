/*
 * Holds an attribute bound by Jackson. A product attribute fills option and the values list; a
 * variant attribute fills option and the single value. Unknown fields are ignored, and null fields
 * are not written.
 */
package com.veldeza.supplier.cassanova.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * An attribute of a product (option with its values, ordered by position) or of a variant
 * (option with its single value).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Attribute {

    /**
     * Boxed Integer, so it is null when the JSON has no position.
     */
    private Integer position;
    private Modifier option;
    /**
     * Used for product attributes; null for variant attributes.
     */
    private List<AttributeValue> values;
    /**
     * Used for variant attributes; null for product attributes.
     */
    private OptionValue value;

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Modifier getOption() {
        return option;
    }

    public void setOption(Modifier option) {
        this.option = option;
    }

    public List<AttributeValue> getValues() {
        return values;
    }

    public void setValues(List<AttributeValue> values) {
        this.values = values;
    }

    public OptionValue getValue() {
        return value;
    }

    public void setValue(OptionValue value) {
        this.value = value;
    }
}
