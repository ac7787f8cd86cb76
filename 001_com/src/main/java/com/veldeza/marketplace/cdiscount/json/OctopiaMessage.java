/*
 * Models one message of a discussion: its id, body and creation time, the sender with a user type,
 * and each receiver's read flag. No naming strategy is set, so JSON keys are the field names, such
 * as createdAt, and unknown keys are skipped.
 */
package com.veldeza.marketplace.cdiscount.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.ZonedDateTime;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OctopiaMessage {

    public enum SenderUserType {
        Seller,
        Customer,
        GrcOperator
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class SenderMessageUser {
        private String userId;
        /**
         * Jackson matches the user type text against the constant names Seller, Customer and
         * GrcOperator.
         */
        private SenderUserType userType;

        public String getUserId() {
            return userId;
        }

        public SenderUserType getUserType() {
            return userType;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ReceiverMessageUser {
        /**
         * The getter isHasRead makes Jackson name the property hasRead, which matches the field;
         * an absent key leaves it false.
         */
        private boolean hasRead;

        public boolean isHasRead() {
            return hasRead;
        }
    }

    private String messageId;
    private String body;
    /**
     * Parsed as a zoned timestamp, which needs the mapper to support java.time types.
     */
    private ZonedDateTime createdAt;
    private SenderMessageUser sender;
    private List<ReceiverMessageUser> receivers;

    public String getMessageId() {
        return messageId;
    }

    public String getBody() {
        return body;
    }

    public ZonedDateTime getCreatedAt() {
        return createdAt;
    }

    public SenderMessageUser getSender() {
        return sender;
    }

    public List<ReceiverMessageUser> getReceivers() {
        return receivers;
    }

}
