package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of the item and listing offers batch calls (at most 20 requests).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class GetItemOffersBatchRequest {

    /**
     * The 20-entry limit is not enforced here; a longer list is sent unchanged.
     */
    private List<GetItemOffersRequest> requests;
}
