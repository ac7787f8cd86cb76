/*
 * Jackson-bound holder for one stock record of a product or product variant: whether stock is
 * managed, a warning level, and incoming, outgoing and current quantities. Unknown JSON fields are
 * ignored on reading, and null properties are omitted on writing.
 */
package com.veldeza.supplier.cassanova.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.BigDecimal;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Stock {

    /**
     * Product and variant ids are separate fields, and nothing here requires either one to be set.
     */
    private String idProduct;
    private String idProductVariant;
    /**
     * Boolean wrapper: null means the field was absent, which callers must tell apart from false
     * before unboxing.
     */
    private Boolean manageStock;
    /**
     * The quantities use BigDecimal, so fractional amounts are kept exactly as parsed. No relation
     * between them is enforced here.
     */
    private BigDecimal warningLevel;
    private BigDecimal incomingQuantity;
    private BigDecimal outgoingQuantity;
    private BigDecimal quantity;

    public String getIdProduct() {
        return idProduct;
    }

    public void setIdProduct(String idProduct) {
        this.idProduct = idProduct;
    }

    public String getIdProductVariant() {
        return idProductVariant;
    }

    public void setIdProductVariant(String idProductVariant) {
        this.idProductVariant = idProductVariant;
    }

    public Boolean getManageStock() {
        return manageStock;
    }

    public void setManageStock(Boolean manageStock) {
        this.manageStock = manageStock;
    }

    public BigDecimal getWarningLevel() {
        return warningLevel;
    }

    public void setWarningLevel(BigDecimal warningLevel) {
        this.warningLevel = warningLevel;
    }

    public BigDecimal getIncomingQuantity() {
        return incomingQuantity;
    }

    public void setIncomingQuantity(BigDecimal incomingQuantity) {
        this.incomingQuantity = incomingQuantity;
    }

    public BigDecimal getOutgoingQuantity() {
        return outgoingQuantity;
    }

    public void setOutgoingQuantity(BigDecimal outgoingQuantity) {
        this.outgoingQuantity = outgoingQuantity;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

}
