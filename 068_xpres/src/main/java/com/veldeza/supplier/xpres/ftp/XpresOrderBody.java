/*
 * Wraps the list of order lines for an order body; Lombok supplies accessors and Jackson the
 * mapping, skipping unknown properties and null fields.
 */
package com.veldeza.supplier.xpres.ftp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class XpresOrderBody {

    /**
     * With wrapping off, each XpresOrderLine is written as a repeated Line element directly under
     * the body instead of inside one list element; a null list is omitted.
     */
    @JsonProperty("Line")
    @JsonUnwrapped
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<XpresOrderLine> lines;
}
