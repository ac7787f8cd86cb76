// Replacement for the unavailable Amazon MWS client library (Products API 2011-10-01).
package com.amazonservices.mws.products.model;

import com.amazonservices.mws.client.MwsRequest;

import java.util.Map;

import lombok.Setter;

/**
 * Setters only, where the library's request class also has getters and with-methods.
 */
@Setter
public class GetMatchingProductForIdRequest extends MwsRequest {

    private String marketplaceId;
    private String idType;
    private IdListType idList;

    @Override
    public String getAction() {
        return "GetMatchingProductForId";
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        put(params, "MarketplaceId", marketplaceId);
        put(params, "IdType", idType);
        putList(params, "IdList.Id", idList != null ? idList.getId() : null);
    }
}
