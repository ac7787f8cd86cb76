package com.veldeza.supplier.cassanova.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * An option (modifier) such as size or colour; a sales point of its own overrides the product
 * one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Modifier {

    /**
     * Boxed so that an absent sales point stays null rather than 0. Under NON_NULL such a field is
     * left out when written, and unknown JSON keys are ignored when read.
     */
    private String id;
    private String description;
    private Long idSalesPoint;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getIdSalesPoint() {
        return idSalesPoint;
    }

    public void setIdSalesPoint(Long idSalesPoint) {
        this.idSalesPoint = idSalesPoint;
    }
}
