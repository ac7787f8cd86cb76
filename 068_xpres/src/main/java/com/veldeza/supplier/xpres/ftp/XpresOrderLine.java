/*
 * Describes one order line with its item codes, quantity, price and reverse-charge flag. When
 * serialized as XML on its own it uses the root element Line, the same element name XpresOrderBody
 * gives each list entry.
 */
package com.veldeza.supplier.xpres.ftp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.veldeza.supplier.xpres.enums.ReverseChargeEnum;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
@JacksonXmlRootElement(localName = "Line")
public class XpresOrderLine {

    private Long customerLineId;

    private String item;

    private String customerItem;

    private Integer qty;

    private Double price;

    private ReverseChargeEnum reverseCharge;

    /**
     * Named explicitly so the property stays BIDCode; qty and price are boxed, so an unset value
     * is null and left out of the output.
     */
    @JsonProperty("BIDCode")
    private String BIDCode;
}
