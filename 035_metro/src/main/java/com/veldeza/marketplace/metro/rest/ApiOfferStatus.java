/*
 * Pairs an offer's enum status with its display text; Jackson fills it by field name, ignores
 * unknown keys and omits nulls when writing.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.marketplace.metro.enums.OfferStatusEnum;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiOfferStatus {

    private OfferStatusEnum internalStatus;
    private String readableStatus;
}
