/*
 * Details of one dispatch notice: its id and date, the parties involved, and shipment tracking
 * data. Unknown fields are ignored and nulls are omitted when writing.
 */
package com.veldeza.supplier.jacob.rest;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DispatchNotificationInfo {
    private String dispatchNotificationId;
    /**
     * Compact eight-digit date with no time part; any other layout fails to parse.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyyMMdd")
    private Date dispatchNotificationDate;
    private List<Party> parties;
    private String shipmentId;
    private String trackingTracingUrl;
}
