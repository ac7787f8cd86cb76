/*
 * Status snapshot of one order, with its id, an enum status and creation and update timestamps,
 * read and written by Jackson with unknown properties ignored and nulls omitted.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.marketplace.metro.enums.OrderStatusEnum;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

public class ApiOrderStatus {
    @Getter
    @Setter
    private String orderId;

    @Getter
    @Setter
    private OrderStatusEnum status;

    /**
     * Timestamps travel as strings to the second with a zone offset, such as 12:30:00+02:00 after
     * the date part, or Z for UTC; updatedAt uses the same pattern.
     */
    @Getter
    @Setter
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ssXXX")
    private Date createdAt;

    @Getter
    @Setter
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ssXXX")
    private Date updatedAt;
    
}
