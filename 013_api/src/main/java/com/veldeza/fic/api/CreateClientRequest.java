/*
 * JSON request body wrapping one entity under the data key; Jackson writes property names in
 * snake_case, leaves out null fields, and skips unknown keys when reading.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CreateClientRequest {
    private FicDocumentEntity data;

    public FicDocumentEntity getData() {
        return data;
    }

    public void setData(FicDocumentEntity data) {
        this.data = data;
    }
}
