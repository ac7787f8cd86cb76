/*
 * Records one status event of an order line: an id, the status reached, the time it was emitted
 * and a free-form payload.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.marketplace.metro.enums.OrderStatusEnum;

import java.util.Date;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiOrderHistory {

    private String eventId;
    private OrderStatusEnum event;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ssXXX")
    private Date emittedAt;
    /**
     * Jackson fills this untyped map with nested maps, lists, strings, numbers and booleans as
     * they appear in the JSON.
     */
    private Map<String, Object> payload;
}
