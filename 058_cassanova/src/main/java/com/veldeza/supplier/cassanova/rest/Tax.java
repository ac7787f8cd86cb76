/*
 * Jackson-bound holder for one tax record: identifiers, a description, a rate, an exemption nature
 * code, two fiscal-print flags, an owning sales point and a last-update time. Unknown JSON fields
 * are ignored on reading, and null properties are omitted on writing.
 */
package com.veldeza.supplier.cassanova.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.supplier.cassanova.enums.NaturaIvaEsenteEnum;

import java.math.BigDecimal;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

/**
 * The tax information for the products variants.
 *
 * 
 */
public class Tax {

    private String id;
    private String description;
    /**
     * The rate is kept exactly as a BigDecimal, and no scaling is applied here.
     */
    private BigDecimal rate;
    private String externalId;
    /**
     * Under default Jackson settings only the constant names N_1 through N_7 can be read, and
     * other text fails. An absent field leaves this null.
     */
    private NaturaIvaEsenteEnum nature;
    /**
     * Boolean wrappers, so null (field absent) stays distinct from false.
     */
    private Boolean noFiscalPrint;
    private Boolean noFiscalPrintOnMixedReceipt;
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

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public NaturaIvaEsenteEnum getNature() {
        return nature;
    }

    public void setNature(NaturaIvaEsenteEnum nature) {
        this.nature = nature;
    }

    public Boolean getNoFiscalPrint() {
        return noFiscalPrint;
    }

    public void setNoFiscalPrint(Boolean noFiscalPrint) {
        this.noFiscalPrint = noFiscalPrint;
    }

    public Boolean getNoFiscalPrintOnMixedReceipt() {
        return noFiscalPrintOnMixedReceipt;
    }

    public void setNoFiscalPrintOnMixedReceipt(Boolean noFiscalPrintOnMixedReceipt) {
        this.noFiscalPrintOnMixedReceipt = noFiscalPrintOnMixedReceipt;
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
