/*
 * Read-only Jackson view of one seller subscription: its id, a sales channel id and a status. Keys
 * are snake_case, such as sales_channel_id, and unknown keys are ignored.
 */
package com.veldeza.marketplace.cdiscount;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class OctopiaSubscription {
    private String subscriptionId;
    private String salesChannelId;
    /**
     * Jackson matches the status text against the constant names of Status below.
     */
    private Status status;

    public enum Status {
        Unsubscribed,
        Subscribed,
        All
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getSalesChannelId() {
        return salesChannelId;
    }

    public Status getStatus() {
        return status;
    }
}
