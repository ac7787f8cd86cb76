/*
 * Jackson holder for one VAT type as FIC lists it. Unknown keys are skipped, null fields are
 * omitted on write, and fields map to snake_case keys, so eiType reads ei_type and isDisabled
 * reads is_disabled. Every field is boxed, so a key missing from the reply stays null rather than
 * taking a default.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * VAT rate; eInvoice/eiType give the nature code for non-taxable rates.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class FicVatType {
    private Integer id;
    /**
     * Rate as a plain percentage number, e.g. 22 or 10; the zero-rate entries are told apart only
     * by eiType.
     */
    private Double value;
    private String description;
    private String notes;
    private Boolean eInvoice;
    private String eiType;
    private String eiDescription;
    /**
     * Null when is_disabled is absent, which is not the same as false. The driver test lists a
     * disabled 22 rate first and expects the enabled 22 rate to be picked.
     */
    private Boolean isDisabled;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * The getter keeps a lowercase e after "get"; renaming it changes the property name Jackson
     * derives from it.
     */
    public Boolean geteInvoice() {
        return eInvoice;
    }

    public void seteInvoice(Boolean eInvoice) {
        this.eInvoice = eInvoice;
    }

    public String getEiType() {
        return eiType;
    }

    public void setEiType(String eiType) {
        this.eiType = eiType;
    }

    public String getEiDescription() {
        return eiDescription;
    }

    public void setEiDescription(String eiDescription) {
        this.eiDescription = eiDescription;
    }

    public Boolean getIsDisabled() {
        return isDisabled;
    }

    public void setIsDisabled(Boolean isDisabled) {
        this.isDisabled = isDisabled;
    }
}
