/*
 * Wraps the documents-info payload found under the data key of a reply, so callers reach its
 * defaults and lookup lists through getData; the field stays null if data is absent.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class DocumentsInfoResponse {
    private FicDocumentsInfo data;

    public FicDocumentsInfo getData() {
        return data;
    }

    public void setData(FicDocumentsInfo data) {
        this.data = data;
    }
}
