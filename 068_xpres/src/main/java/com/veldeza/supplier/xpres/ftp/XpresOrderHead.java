/*
 * Holds the header of an order: customer and order identifiers, order date, delivery mode,
 * confirmation mode, delivery address and a free-text note. Jackson maps fields to UpperCamelCase
 * names, ignores unknown input and omits nulls, and the deliverTo address nests as an
 * XpresOrderAddress.
 */
package com.veldeza.supplier.xpres.ftp;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.supplier.xpres.enums.OrderConfirmationDeliveryEnum;
import com.veldeza.supplier.xpres.enums.OrderDeliveryModeEnum;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class XpresOrderHead {

    private String customerId;

    private String customerOrderNo;

    /**
     * The date is written and read as one string of year, month and day with no separators, eight
     * digits in all.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyyMMdd")
    private Date customerOrderDate;

    private OrderDeliveryModeEnum singleDelivery;

    private OrderConfirmationDeliveryEnum confirmedDelivery;

    private XpresOrderAddress deliverTo;

    /**
     * Explicit upper-case names CIG and CUP override the strategy, which would otherwise yield Cig
     * and Cup.
     */
    @JsonProperty("CIG")
    private String cig;

    @JsonProperty("CUP")
    private String cup;

    private String note;
}
