/*
 * Options object sent beside document data in create requests and read back in responses; its
 * single flag maps to fix_payments and is left out when null.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class FicDocumentOptions {
    private Boolean fixPayments;

    public Boolean getFixPayments() {
        return fixPayments;
    }

    public void setFixPayments(Boolean fixPayments) {
        this.fixPayments = fixPayments;
    }
}
