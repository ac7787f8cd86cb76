/*
 * Outer wrapper for tracking: each add passes an order id to a nested Track, which gives a
 * track.orders JSON shape.
 */
package com.veldeza.supplier.bigbuy.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

public class TrackingOrder {

    private Track track;

    public void add(String orderId) {
        // Track is built on the first add, so an empty TrackingOrder serializes with no track key.
        if (this.track == null )
            this.track = new Track();
        this.track.add(orderId);
    }

}
