/*
 * Gathers the parameters of an SQS receive call under PascalCase JSON names. Lombok supplies the
 * accessors, and null fields are left out of the JSON.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldeza.amazon_api.enums.MessageSystemAttributeNamesEnum;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class ReceiveSQSMessageRequest {

    @JsonProperty("QueueUrl")
    private String queueUrl;

    /**
     * A boxed Integer, so leaving it null omits the key and lets the queue's own default apply.
     */
    @JsonProperty("MaxNumberOfMessages")
    private Integer maxNumberOfMessages;

    @JsonProperty("VisibilityTimeout")
    private Integer visibilityTimeout;

    /**
     * Each enum constant is written the way Jackson serializes that enum type.
     */
    @JsonProperty("MessageSystemAttributeNames")
    private List<MessageSystemAttributeNamesEnum> messageSystemAttributeNames;

    /**
     * Null omits the key, just as for the other counts and timeouts.
     */
    @JsonProperty("WaitTimeSeconds")
    private Integer waitTimeSeconds;

}
