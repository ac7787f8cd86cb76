// Replacement for the unavailable Amazon MWS client library (Reports and Feeds API 2009-01-01).
package com.amazonaws.mws.model;

import lombok.Getter;

@Getter
public class FeedSubmissionInfo {

    private String feedSubmissionId;
    private String feedType;
    private String feedProcessingStatus;

    public boolean isSetFeedSubmissionId() {
        return feedSubmissionId != null;
    }
}
