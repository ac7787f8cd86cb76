/*
 * Jackson-bound holder for one department record: identifiers, descriptive texts, a tax reference,
 * a display color, an amount limit, an owning sales point and a last-update time. Unknown JSON
 * fields are ignored on reading, and null properties are omitted on writing.
 */
package com.veldeza.supplier.cassanova.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.BigDecimal;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

/**
 * The department information for the products variants.
 *
 * 
 */
public class Department {

    private String id;
    private String description;
    private String descriptionLabel;
    private String descriptionReceipt;
    /**
     * The tax arrives both as an id string and as an embedded Tax object. They bind to separate
     * JSON fields, so either can be null while the other is set.
     */
    private String idTax;
    private Tax tax;
    private String color;
    /**
     * BigDecimal keeps the parsed amount exact, without the binary rounding a double would add. It
     * is null when the field is absent.
     */
    private BigDecimal amountLimit;
    private String externalId;
    /**
     * Long rather than long, so a missing sales point stays null instead of reading as 0.
     */
    private Long idSalesPoint;
    private Date lastUpdate;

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

    public String getDescriptionLabel() {
        return descriptionLabel;
    }

    public void setDescriptionLabel(String descriptionLabel) {
        this.descriptionLabel = descriptionLabel;
    }

    public String getDescriptionReceipt() {
        return descriptionReceipt;
    }

    public void setDescriptionReceipt(String descriptionReceipt) {
        this.descriptionReceipt = descriptionReceipt;
    }

    public String getIdTax() {
        return idTax;
    }

    public void setIdTax(String idTax) {
        this.idTax = idTax;
    }

    public Tax getTax() {
        return tax;
    }

    public void setTax(Tax tax) {
        this.tax = tax;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public BigDecimal getAmountLimit() {
        return amountLimit;
    }

    public void setAmountLimit(BigDecimal amountLimit) {
        this.amountLimit = amountLimit;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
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
}
