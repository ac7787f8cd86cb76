/*
 * JSON request body that pairs document data with options, under the keys data and options.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CreateDocumentRequest {

    private FicDocumentData data;
    /**
     * If left null, the options key is left out of the written JSON because of the NON_NULL rule.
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
