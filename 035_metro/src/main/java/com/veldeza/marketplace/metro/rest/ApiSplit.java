/*
 * Describes one split of an order line: quantity, tax and subtotal as money values, order status,
 * return reason and resolution, attached documents and financial details. Every field is a
 * nullable reference type, so an absent quantity reads as null rather than zero, and callers must
 * check before unboxing it.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.marketplace.metro.enums.OrderStatusEnum;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiSplit {

          private String splitOrderLineId;
          private Integer quantity;
          private ApiMoney tax;
          private ApiMoney subTotal;
          private OrderStatusEnum status;
          private ApiOrderReturnReason returnReason;
          private String returnResolution;
          private List<ApiOrderDocument> documents;
          private ApiFinancialDetails financialDetails;
}
