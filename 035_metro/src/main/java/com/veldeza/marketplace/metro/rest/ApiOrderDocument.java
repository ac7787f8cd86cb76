/*
 * Describes one document attached to an order line: an id, an enum type, a file name, a creation
 * time and a position, all bound to JSON by Jackson.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.marketplace.metro.enums.OrderDocumentTypeEnum;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiOrderDocument {

    private String id;
    private OrderDocumentTypeEnum type;
    private String fileName;
    /**
     * Uses the same timestamp pattern as the order's created field, so both accept the same
     * offset-bearing strings.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ssXXX")
    private Date createdAt;
    private Integer position;
}
