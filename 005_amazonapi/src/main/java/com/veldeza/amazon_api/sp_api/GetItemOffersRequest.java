/*
 * Jackson model of one entry in an offers batch: the call path and HTTP method, plus the
 * marketplace, condition and customer type.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldeza.amazon_api.sp_api.enums.SpApiCustomerTypeEnum;
import com.veldeza.amazon_api.sp_api.enums.SpApiItemConditionEnum;

import lombok.Getter;
import lombok.Setter;

/**
 * One request of an item or listing offers batch; uri is the single call's path.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class GetItemOffersRequest {

    private String uri;
    private String method;
    @JsonProperty("MarketplaceId")
    private String marketplaceId;
    @JsonProperty("ItemCondition")
    private SpApiItemConditionEnum itemCondition;
    @JsonProperty("CustomerType")
    private SpApiCustomerTypeEnum customerType;
}
