/*
 * Reads one VAT type from the data key of a reply; any other key is ignored rather than causing a
 * parse error.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CreateVatResponse {
    private FicVatType data;

    public FicVatType getData() {
        return data;
    }

    public void setData(FicVatType data) {
        this.data = data;
    }
}
