/*
 * Options for a product request as Jackson binds them, using snake_case keys and omitting null
 * fields on output, with the fields list read through StringToListDeserializer.
 */
package com.veldeza.company.ws.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.common.model.json.StringToListDeserializer;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SroApiGetProductParams {
    @JsonDeserialize(using = StringToListDeserializer.class)
    private List<String> fields;
    /**
     * Wrapper types keep "not given" (null) apart from zero or false.
     */
    private Long catalog;
    private Boolean published;
    private Boolean zip;
    /**
     * Exchanged as field_separator, row_separator and text_qualifier; any string is accepted
     * unchanged.
     */
    private String fieldSeparator;
    private String rowSeparator;
    private String textQualifier;
}
