/*
 * JSON request body that sends one VAT type under the data key, names properties in snake_case and
 * leaves the key out when it is null.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CreateVatRequest {
    private FicVatType data;

    public FicVatType getData() {
        return data;
    }

    public void setData(FicVatType data) {
        this.data = data;
    }
}
