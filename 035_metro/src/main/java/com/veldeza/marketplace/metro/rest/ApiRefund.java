/*
 * Describes one refund on a split order line: how it was triggered, its order status, amount and
 * tax as money values, and its fee breakdown; null fields are skipped when written.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.marketplace.metro.enums.OrderStatusEnum;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiRefund {

          private String splitOrderLineId;
          private String triggeredAs;
          private OrderStatusEnum status;
          private ApiMoney amount;
          private ApiMoney tax;
          private ApiRefundFinancialDetails financialDetails;
}
