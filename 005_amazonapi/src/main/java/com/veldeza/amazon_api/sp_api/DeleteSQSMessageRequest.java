/*
 * Lombok-backed request body with queueUrl and receiptHandle fields, written under PascalCase JSON
 * keys. A null field is omitted.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter @Setter
public class DeleteSQSMessageRequest 
{
    /**
     * Key case matters here: without this annotation, Jackson would use queueUrl as the key.
     */
    @JsonProperty("QueueUrl")
    private String queueUrl;
    @JsonProperty("ReceiptHandle")
    private String receiptHandle;
}
