/*
 * Describes a listings submission: a product type, a requirements enum, the attributes and a list
 * of patches. Lombok generates the accessors, and Jackson reads and writes through them under the
 * field names.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.amazon_api.sp_api.enums.SpApiListingRequirementEnum;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class ListingsItemSubmissionRequest {

    private String productType;
    private SpApiListingRequirementEnum requirements;
    private SpApiListingAttributes attributes;
    /**
     * The wildcard lets one list hold patches whose values are of different types.
     */
    private List<SpApiListingPatch<?>> patches;

}
