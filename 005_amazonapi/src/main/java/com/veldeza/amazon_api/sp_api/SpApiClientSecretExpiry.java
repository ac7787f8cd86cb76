/*
 * Jackson model of a client secret expiry notice: the client id, when its secret expires, and why.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.veldeza.common.model.json.OffsetDateTimeDeserializer;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * Payload of an APPLICATION_OAUTH_CLIENT_SECRET_EXPIRY notification.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiClientSecretExpiry {

    private String clientId;
    /**
     * Core Jackson can't read OffsetDateTime without the JSR-310 module, so this field names its
     * own deserializer.
     */
    @JsonDeserialize(using = OffsetDateTimeDeserializer.class)
    private OffsetDateTime clientSecretExpiryTime;
    private String clientSecretExpiryReason;
}
