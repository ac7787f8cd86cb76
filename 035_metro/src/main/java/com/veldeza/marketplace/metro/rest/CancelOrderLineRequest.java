/*
 * Request body for cancelling an order line, carrying only the cancellation reason; with the
 * reason null it serialises as an empty object.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.marketplace.metro.enums.OrderCancellationReasonEnum;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CancelOrderLineRequest {

          private OrderCancellationReasonEnum   cancellationReason;
}
