/*
 * JSON request body that carries a receipt under data, plus one top-level flag.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CreateReceiptRequest {
    private FicReceipt data;
    /**
     * The snake-case strategy writes this as autocomplete_number; as a Boolean it can stay null,
     * and then the key is left out entirely.
     */
    private Boolean autocompleteNumber;

    public FicReceipt getData() {
        return data;
    }

    public void setData(FicReceipt data) {
        this.data = data;
    }

    public Boolean getAutocompleteNumber() {
        return autocompleteNumber;
    }

    public void setAutocompleteNumber(Boolean autocompleteNumber) {
        this.autocompleteNumber = autocompleteNumber;
    }
}
