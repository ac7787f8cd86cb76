/*
 * Holds one notification message as Jackson reads it: type and version strings, the event time, a
 * payload with client secret details and metadata about delivery. Unknown JSON properties are
 * skipped, and null fields are left out when written back.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.veldeza.common.model.json.OffsetDateTimeDeserializer;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiNotification {
    private String notificationVersion;
    private String notificationType;
    private String payloadVersion;
    @JsonDeserialize(using = OffsetDateTimeDeserializer.class)
    private OffsetDateTime eventTime;
    private SpApiNotificationPayload payload;
    private SpApiNotificationMetadata notificationMetadata;
}
