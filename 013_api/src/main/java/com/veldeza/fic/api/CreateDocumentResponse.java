/*
 * Response-side twin of the document request: Jackson reads the data and options keys into the
 * same two types and ignores any other top-level keys.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CreateDocumentResponse {

    private FicDocumentData data;
    /**
     * Stays null when the reply has no options key.
     */
    private FicDocumentOptions options;

    public FicDocumentOptions getOptions() {
        return options;
    }

    public void setOptions(FicDocumentOptions options) {
        this.options = options;
    }

    public FicDocumentData getData() {
        return data;
    }

    public void setData(FicDocumentData data) {
        this.data = data;
    }
}
