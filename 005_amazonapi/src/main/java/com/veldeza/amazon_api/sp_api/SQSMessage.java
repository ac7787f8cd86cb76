/*
 * One received SQS message: its body, its message id and its receipt handle, mapped from
 * PascalCase keys.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SQSMessage {

    @JsonProperty("Body")
    private String body;

    @JsonProperty("MessageId")
    private String messageId;

    @JsonProperty("ReceiptHandle")
    private String receiptHandle;

}
