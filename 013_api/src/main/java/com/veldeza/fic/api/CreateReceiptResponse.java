/*
 * Reads a receipt from the data key of a JSON reply and tolerates unknown keys; every other
 * top-level field is dropped.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CreateReceiptResponse {
    private FicReceipt data;

    public FicReceipt getData() {
        return data;
    }

    public void setData(FicReceipt data) {
        this.data = data;
    }
}
