/*
 * Payload of a notification, with one field for a client secret expiry and one for a new client
 * secret; either stays null when its JSON property is absent.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiNotificationPayload {

    private SpApiClientSecretExpiry applicationOAuthClientSecretExpiry;
    private SpApiClientSecretNew applicationOAuthClientNewSecret;
}
