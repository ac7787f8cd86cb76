/*
 * Groups the order numbers returned for one order, the customer's, an internal one and a confirmed
 * one, as nested data of XpresOrderStatus. Jackson reads them under UpperCamelCase names such as
 * CustomerOrderNo, ignoring unknown properties and omitting nulls on output.
 */
package com.veldeza.supplier.xpres.ftp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class XpresOrderReference {

    private String customerOrderNo;

    private String internalOrderNo;

    private String confirmedOrderNo;

}
