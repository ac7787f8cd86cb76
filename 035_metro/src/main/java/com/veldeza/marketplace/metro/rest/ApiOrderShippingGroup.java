/*
 * Jackson-mapped shipping group with its id, name and a Boolean threshold flag; as a wrapper type
 * the flag stays null when absent and is then left out of output.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

public class ApiOrderShippingGroup {
    @Getter
    @Setter
    private String shippingGroupId;
    @Getter
    @Setter
    private String name;
    @Getter
    @Setter
    private Boolean thresholdReached;
}
