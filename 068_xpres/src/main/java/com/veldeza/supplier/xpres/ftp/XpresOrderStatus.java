/*
 * Models an order response: an acceptance outcome, a message and the XpresOrderReference numbers.
 * For XML the root element is named OrderResponse; JSON uses that name only when root wrapping is
 * enabled, and otherwise the fields stand at top level.
 */
package com.veldeza.supplier.xpres.ftp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.supplier.xpres.enums.OrderAcceptanceEnum;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
@JsonRootName("OrderResponse")
public class XpresOrderStatus {

    private OrderAcceptanceEnum success;

    private String message;

    private XpresOrderReference orderReference;
}
