package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

/**
 * Additional info attached to the shipping block of an order.
 * The shipping upgrade uses {@link ApiOrderShippingUpgradeAdditionalInfo} instead.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

public class ApiOrderShippingAdditionalInfo {
    /**
     * Only shippingGroupId and shippingType are mapped; any other field in the block is ignored on
     * read.
     */
    @Getter
    @Setter
    private String shippingGroupId;
    @Getter
    @Setter
    private String shippingType;
}
