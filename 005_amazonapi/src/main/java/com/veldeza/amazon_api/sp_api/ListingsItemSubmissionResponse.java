/*
 * Models the reply to a listings submission: the SKU, a status enum, the submission id and the
 * per-marketplace issues and identifiers. Jackson uses the Lombok accessors and the field names as
 * keys.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.amazon_api.sp_api.enums.ListingSubmissionStatusEnum;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class ListingsItemSubmissionResponse {


    private String sku;
    private ListingSubmissionStatusEnum status;
    private String submissionId;
    /**
     * Null, not empty, when the reply has no issues key.
     */
    private List<SpApiListingItemIssue> issues;
    private List<SpApiItemIdentifierByMarketplace> identifiers;

}
