/*
 * Carries one order as JSON: header totals, buyer, payment and sales channel data, plus nested
 * shipping groups and order lines. Unknown incoming keys are ignored, and null fields are dropped
 * when serialized.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.marketplace.metro.enums.OrderStatusEnum;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiOrder {

    private String orderId;
    private String orderNumber;
    private OrderStatusEnum status;
    /**
     * The field is parsed and written as text down to seconds with an XXX zone offset such as
     * +02:00 or Z. A string in another shape makes deserialization fail.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ssXXX")
    private Date created;
    private ApiPayment payment;
    private ApiMoney tax;
    private ApiMoney shippingCost;
    private ApiMoney subTotal;
    private ApiMoney total;
    private ApiDiscount discount;
    private ApiBuyerDetails buyerDetails;
    private ApiSalesChannel salesChannel;
    private ApiFinancialDetails financialDetails;
    private List<ApiOrderShippingGroup> shippingGroups;
    private List<ApiOrderLine> orderLines;
}
