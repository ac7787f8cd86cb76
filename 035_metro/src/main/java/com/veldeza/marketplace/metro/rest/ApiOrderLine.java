/*
 * Models one order line: item identity, quantity and money, status, and nested lists of splits,
 * refunds, history events, trackings and documents. ApiOrder holds these in its orderLines list.
 * Each field maps by name, unknown keys are skipped and nulls are omitted on output.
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
public class ApiOrderLine {

    private String orderLineId;
    private String productName;
    private Integer quantity;
    private ApiMoney pricePerItem;
    private List<ApiOrderFee> includedFees;
    private ApiMoney tax;
    private ApiMoney subTotal;
    private ApiDiscount discount;
    private OrderStatusEnum status;
    private ApiDestination origin;
    private List<ApiSplit> splits;
    private List<ApiRefund> refunds;
    /**
     * Each entry is an ApiOrderHistory event, whose status uses the same OrderStatusEnum as this
     * line's own status field.
     */
    private List<ApiOrderHistory> history;
    private List<ApiOrderTracking> trackings;
    private ApiOrderCancellationReason cancellationReason;
    private ApiOrderReturnReason returnReason;
    private String returnResolution;
    private String sku;
    private String gtin;
    private String mid;
    private String manufacturer;
    private String mpn;
    private Integer deliveryTime;
    private List<ApiOrderDocument> documents;
    private ApiOrderLineFinancialDetails financialDetails;
    private Boolean weeeRequested;
}
