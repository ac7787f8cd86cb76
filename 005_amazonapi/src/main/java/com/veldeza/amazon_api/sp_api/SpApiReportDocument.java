/*
 * Describes a report document: its id, the URL it can be fetched from, and its compression
 * algorithm. With no @JsonProperty, the JSON keys match the field names reportDocumentId, url and
 * compressionAlgorithm.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.amazon_api.sp_api.enums.SpApiCompressionAlgorithmEnum;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

public class SpApiReportDocument {
    private String reportDocumentId;
    private String url;
    /**
     * Null when the JSON has no compressionAlgorithm key, and then omitted on output.
     */
    private SpApiCompressionAlgorithmEnum compressionAlgorithm;

    public SpApiReportDocument() {}

    public String getReportDocumentId() {
        return reportDocumentId;
    }

    public void setReportDocumentId(String reportDocumentId) {
        this.reportDocumentId = reportDocumentId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public SpApiCompressionAlgorithmEnum getCompressionAlgorithm() {
        return compressionAlgorithm;
    }

    public void setCompressionAlgorithm(SpApiCompressionAlgorithmEnum compressionAlgorithm) {
        this.compressionAlgorithm = compressionAlgorithm;
    }
}
