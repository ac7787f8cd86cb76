/*
 * Top-level listings feed document: a required header followed by the list of messages.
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
public class SpApiListingsFeed {
    @JsonProperty(required = true)
    @Getter @Setter
    private SpApiListingHeader header;
    /**
     * Package-private, but its Lombok getter and setter still make it a Jackson property named
     * "messages".
     */
    @JsonProperty(required = true)
    @Getter @Setter
    List<SpApiListingMessage> messages;
}
