/*
 * Models one JSON patch operation: an operation kind, a target path and an optional list of typed
 * values. Null fields, including an unset value list, are left out of the written JSON.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldeza.amazon_api.sp_api.enums.SpApiListingPatchOperationEnum;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpApiListingPatch<T> {
    /**
     * Marked required for Jackson. Together with path it names what the operation does and where
     * it applies.
     */
    @JsonProperty(required = true)
    @Getter
    @Setter
    private SpApiListingPatchOperationEnum op;
    @JsonProperty(required = true)
    @Getter
    @Setter
    private String path;
    /**
     * The element type comes from the caller, so one class carries patches of any attribute shape.
     */
    @Getter @Setter private List<T> value;
}
