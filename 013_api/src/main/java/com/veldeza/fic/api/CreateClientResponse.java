/*
 * JSON response body whose data key is read into one entity; unknown keys in the reply are
 * ignored, so extra fields sent back do not fail parsing.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CreateClientResponse {
    private FicDocumentEntity data;

    public FicDocumentEntity getData() {
        return data;
    }

    public void setData(FicDocumentEntity data) {
        this.data = data;
    }
}
