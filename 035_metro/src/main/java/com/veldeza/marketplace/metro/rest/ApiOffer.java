/*
 * Holds one marketplace offer as JSON for the REST client. Lombok supplies the getters and
 * setters, and Jackson maps fields by name, skips unknown incoming properties and leaves null
 * fields out of the JSON it writes. Nested values such as the net price, statuses, volume prices,
 * included fees and shipping group use sibling rest types.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.marketplace.metro.enums.BusinessModelEnum;
import com.veldeza.marketplace.metro.enums.RegionEnum;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiOffer {

    private String gtin;
    private String sku;
    private String mpn;
    private String manufacturer;
    private String mid;
    private Integer quantity;
    private ApiMoney netPrice;
    private Integer processingTime;
    private Integer maxProcessingTime;
    private BusinessModelEnum businessModel;
    private Boolean freightForwarding;
    private ApiOfferStatus offerStatus;
    private ApiProductStatus productStatus;
    private List<ApiNetVolumePrice> netVolumePrices;
    /**
     * Lombok names the getter of a boxed Boolean getIsActive, so Jackson reads and writes this
     * property as isActive.
     */
    private Boolean isActive;
    private String productKey;
    private String productName;
    private RegionEnum destination;
    private RegionEnum origin;
    private List<String> services;
    private List<ApiIncludedFee> includedFees;
    private String shippingGroupName;
    private ApiShippingGroup shippingGroup;
}
