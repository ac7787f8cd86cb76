package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of createFeedDocument; the same content type must be used for the upload.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class CreateFeedDocumentRequest {

    /**
     * A null content type is left out of the body entirely, not sent as null.
     */
    private String contentType;
}
