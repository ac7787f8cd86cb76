/*
 * Read-only view of one order's state as Jackson reads it from JSON. There are no setters, so
 * field visibility ANY lets Jackson fill the private fields directly, snake_case naming maps keys
 * such as courier_code, payment_date and tracking_url, and unknown keys are ignored so extra
 * properties do not fail the read. The getters and toString only expose what was read.
 */
package com.veldeza.company.ws.api.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.time.LocalDateTime;

import org.apache.commons.lang3.builder.ToStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SroApiOrderStatus {
    private Long id;
    private OrderStatusCode status;
    private Long courier;
    private String courierCode;
    private String tracking;

    /**
     * String shape with no pattern, so the text is handled by whichever LocalDateTime deserializer
     * the mapper has registered.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private LocalDateTime paymentDate;

    private String shippingNote;

    private String trackingUrl;

    @JsonFormat(shape = JsonFormat.Shape.STRING)
    public enum OrderStatusCode {
        STANDBY("standby"),
        ACCEPTED("accepted"),
        SENT("sent"),
        CANCELLED("cancelled");

        private final String value;

        OrderStatusCode(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }

        /**
         * Returns the lowercase wire value rather than the constant name, so logs show "cancelled"
         * while name() still gives CANCELLED.
         */
        @Override
        public String toString() {
            return value;
        }
    }

    public Long getId() {
        return id;
    }

    public OrderStatusCode getStatus() {
        return status;
    }

    public Long getCourier() {
        return courier;
    }

    public String getCourierCode() {
        return courierCode;
    }

    public String getTracking() {
        return tracking;
    }

    public LocalDateTime getPaymentDate() {
        return paymentDate;
    }


    /**
     * Covers all eight fields, including shippingNote and trackingUrl, and prints status through
     * the enum's lowercase toString.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("id", id)
                .append("status", status)
                .append("courier", courier)
                .append("courierCode", courierCode)
                .append("tracking", tracking)
                .append("paymentDate", paymentDate)
                .append("shippingNote", shippingNote)
                .append("trackingUrl", trackingUrl)
                .toString();
    }

    public String getShippingNote() {
        return shippingNote;}

    public String getTrackingUrl() {
        return trackingUrl;
    }

}
