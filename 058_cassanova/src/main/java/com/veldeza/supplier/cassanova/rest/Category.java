/*
 * Jackson-bound holder for one category record: identifiers, a description, sales-channel flags,
 * an owning sales point, a last-update time, attached modifiers and an image address. Jackson
 * binds each JSON field through the getter and setter of the same name. A partly filled object
 * serializes to only its set fields.
 */
package com.veldeza.supplier.cassanova.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.List;

/**
 * These annotations attach to the class declaration even with the Javadoc between them. They make
 * reading lenient and drop null properties on writing for every property below.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

/**
 * The category information for the products variants.
 *
 * 
 */
public class Category {

    private String id;
    private String description;
    private String externalId;
    /**
     * The channel flags are Boolean wrappers. Null means the JSON lacked the field, which is
     * different from false, so callers must check for null before unboxing.
     */
    private Boolean enableForRisto;
    private Boolean enableForSale;
    private Boolean enableForECommerce;
    private Boolean enableForMobileCommerce;
    private Boolean enableForSelfOrderMenu;
    private Boolean enableForKiosk;
    /**
     * Long rather than long, so a missing sales point stays null instead of reading as 0.
     */
    private Long idSalesPoint;
    /**
     * Jackson's default Date handling reads epoch milliseconds or ISO-8601 text. Other formats
     * fail unless the mapper is configured otherwise.
     */
    private Date lastUpdate;
    /**
     * Stays null, not empty, when the JSON has no modifiers field, so iterate only after a null
     * check.
     */
    private List<Modifier> modifiers;
    private String imageUrl;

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

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public Boolean getEnableForRisto() {
        return enableForRisto;
    }

    public void setEnableForRisto(Boolean enableForRisto) {
        this.enableForRisto = enableForRisto;
    }

    public Boolean getEnableForSale() {
        return enableForSale;
    }

    public void setEnableForSale(Boolean enableForSale) {
        this.enableForSale = enableForSale;
    }

    public Boolean getEnableForECommerce() {
        return enableForECommerce;
    }

    public void setEnableForECommerce(Boolean enableForECommerce) {
        this.enableForECommerce = enableForECommerce;
    }

    public Boolean getEnableForMobileCommerce() {
        return enableForMobileCommerce;
    }

    public void setEnableForMobileCommerce(Boolean enableForMobileCommerce) {
        this.enableForMobileCommerce = enableForMobileCommerce;
    }

    public Boolean getEnableForSelfOrderMenu() {
        return enableForSelfOrderMenu;
    }

    public void setEnableForSelfOrderMenu(Boolean enableForSelfOrderMenu) {
        this.enableForSelfOrderMenu = enableForSelfOrderMenu;
    }

    public Boolean getEnableForKiosk() {
        return enableForKiosk;
    }

    public void setEnableForKiosk(Boolean enableForKiosk) {
        this.enableForKiosk = enableForKiosk;
    }

    public Long getIdSalesPoint() {
        return idSalesPoint;
    }

    public void setIdSalesPoint(Long idSalesPoint) {
        this.idSalesPoint = idSalesPoint;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public List<Modifier> getModifiers() {
        return modifiers;
    }

    public void setModifiers(List<Modifier> modifiers) {
        this.modifiers = modifiers;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
