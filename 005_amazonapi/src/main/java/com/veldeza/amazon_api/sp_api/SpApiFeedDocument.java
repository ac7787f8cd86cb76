package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.amazon_api.sp_api.enums.SpApiCompressionAlgorithmEnum;

import lombok.Getter;
import lombok.Setter;

/**
 * Download location of a feed document; compressionAlgorithm is null for plain content.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiFeedDocument {

    private String feedDocumentId;
    /**
     * URL to fetch the document from; decompress the download first when compressionAlgorithm is
     * set.
     */
    private String url;
    private SpApiCompressionAlgorithmEnum compressionAlgorithm;
}
