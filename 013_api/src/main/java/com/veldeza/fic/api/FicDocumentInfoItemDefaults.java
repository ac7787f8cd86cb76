/*
 * Item-level defaults from the documents-info payload, holding one VAT type read from the vat key;
 * the field stays null when the reply leaves that key out.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class FicDocumentInfoItemDefaults {
    private FicVatType vat;

    public FicVatType getVat() {
        return vat;
    }

    public void setVat(FicVatType vat) {
        this.vat = vat;
    }
}
