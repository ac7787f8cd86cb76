/*
 * Jackson bean for an operation result; Lombok generates the getter and setter of resultDetails,
 * unknown keys are skipped, and a null list is not written.
 */
package com.veldeza.supplier.eurocom.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Operation result: the coded messages the supplier returns.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter @Setter
public class ApiResult {
    private List<ApiResultDetail> resultDetails;
}
