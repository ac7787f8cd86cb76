/*
 * Top-level header of a dispatch notice: its generation time and its info block, with unknown
 * fields ignored and nulls omitted.
 */
package com.veldeza.supplier.jacob.rest;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DispatchNotificationHeader {

    /**
     * Read and written as a zoneless date-time string without fractional seconds; Jackson applies
     * UTC unless configured otherwise.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Date generationDate;
    private DispatchNotificationInfo dispatchNotificationInfo;

}
