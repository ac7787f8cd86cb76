/*
 * Holds the messages of one SQS receive reply, read from the "Messages" key.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class ReceiveSQSMessageResponse {

    /**
     * Null when the reply has no Messages key, so callers must check for null before iterating.
     */
    @JsonProperty("Messages")
    private List<SQSMessage> messages;

}
