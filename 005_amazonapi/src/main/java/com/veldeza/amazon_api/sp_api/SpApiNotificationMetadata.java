/*
 * Delivery metadata attached to a notification, read and written by Jackson with unknown
 * properties ignored and nulls omitted; Lombok generates the accessors.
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
public class SpApiNotificationMetadata {
    private String applicationId;
    private String subscriptionId;
    /**
     * publishTime goes through the shared OffsetDateTimeDeserializer, the same one
     * SpApiNotification uses for eventTime.
     */
    @JsonDeserialize(using = OffsetDateTimeDeserializer.class)
    private OffsetDateTime publishTime;
    private String notificationId;
}
