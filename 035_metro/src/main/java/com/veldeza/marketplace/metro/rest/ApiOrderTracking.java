/*
 * Tracking data for an order: a tracking id plus either a carrier from a fixed enum or a free-text
 * custom carrier. The all-args constructor takes trackingId, carrier and customCarrier in that
 * declared order.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.marketplace.metro.enums.CourierEnum;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiOrderTracking {

    @Getter
    @Setter
    private String trackingId;
    
    @Getter
    @Setter
    private CourierEnum carrier;

    @Getter
    @Setter
    private String customCarrier;
}
