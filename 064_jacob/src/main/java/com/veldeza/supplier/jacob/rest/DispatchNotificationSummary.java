/*
 * Summary block of a dispatch notice that holds the total item count.
 */
package com.veldeza.supplier.jacob.rest;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DispatchNotificationSummary {

    /**
     * The count is exchanged as a JSON string, for example "3", and converted to Integer.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private Integer totalItemNum;

}
