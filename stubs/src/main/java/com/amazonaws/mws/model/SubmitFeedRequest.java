// Replacement for the unavailable Amazon MWS client library (Reports and Feeds API 2009-01-01).
package com.amazonaws.mws.model;

import java.io.InputStream;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Feed upload: the content is the body, checked by its base64 MD5.
 */
@Getter
@Setter
public class SubmitFeedRequest extends MerchantRequest {

    private IdList marketplaceIdList;
    private String feedType;
    private InputStream feedContent;
    private String contentMD5;

    @Override
    public String getAction() {
        return "SubmitFeed";
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        putList(params, "MarketplaceIdList.Id", marketplaceIdList != null ? marketplaceIdList.getId() : null);
        put(params, "FeedType", feedType);
    }
}
