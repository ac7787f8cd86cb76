// Replacement for the unavailable Amazon MWS client library (Reports and Feeds API 2009-01-01).
package com.amazonaws.mws.model;

import java.io.OutputStream;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The processing report is written to feedSubmissionResultOutputStream.
 */
@Getter
@Setter
public class GetFeedSubmissionResultRequest extends MerchantRequest {

    private String feedSubmissionId;
    private OutputStream feedSubmissionResultOutputStream;

    @Override
    public String getAction() {
        return "GetFeedSubmissionResult";
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        put(params, "FeedSubmissionId", feedSubmissionId);
    }
}
